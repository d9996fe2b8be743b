// Stand-in for Google Analytics' HitBuilders: build the field maps a Tracker sends.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class HitBuilders {
    private HitBuilders() {
    }

    /** Collects the fields of one hit. */
    public static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> fields = new HashMap<String, String>();

        HitBuilder(String hitType) {
            // Keys are plain names in this stub, such as hitType, not the SDK's parameter keys
            // such as &t.
            fields.put("hitType", hitType);
        }

        /**
         * Package-private here, while the SDK's HitBuilder.set is public.
         */
        @SuppressWarnings("unchecked")
        T set(String key, String value) {
            fields.put(key, value);
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(fields);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            return set("category", category);
        }

        public EventBuilder setAction(String action) {
            return set("action", action);
        }

        public EventBuilder setLabel(String label) {
            return set("label", label);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            super("screenview");
        }

        public ScreenViewBuilder setCustomDimension(int index, String dimension) {
            return set("dimension" + index, dimension);
        }
    }

    public static class ExceptionBuilder extends HitBuilder<ExceptionBuilder> {
        public ExceptionBuilder() {
            super("exception");
        }

        public ExceptionBuilder setDescription(String description) {
            return set("description", description);
        }

        public ExceptionBuilder setFatal(boolean fatal) {
            return set("fatal", String.valueOf(fatal));
        }
    }
}
