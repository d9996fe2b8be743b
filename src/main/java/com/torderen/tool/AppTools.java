package com.torderen.tool;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.torderen.GameContext;
import com.torderen.beatit.GameResources;
import com.torderen.beatit.R;
import com.torderen.beatit.state.AppState;

import java.util.Calendar;

public class AppTools {
	private static int cachedDaysSince2000 = -1;
	private static long cachedDaysTime = -1;
	private static boolean tamperDetected = false;

	public static String formatUnitText(String texts) {
		if (texts == null)
			texts = "";
		if (texts.length() == 0)
			return texts;
		// Quick exit
		char firstChar = texts.charAt(0);
		if (firstChar >= '0' && firstChar <= '9')
			return texts;

		// Go to first number
		int i = 1;
		while (i < texts.length()
				&& (texts.charAt(i) < '0' || texts.charAt(i) > '9'))
			++i;
		if (i == texts.length() || texts.charAt(i - 1) == ' ')
			return texts;
		// It is in format of <text><number><rest>
		StringBuilder sb = new StringBuilder();
		sb.append(texts.substring(0, i)); // append the text part, so <text>
		sb.append(' '); // add a space after it
		// add the number part
		while (i < texts.length()) {
			char c = texts.charAt(i);
			if ((c < '0' || c > '9') && c != '.' && c != ',')
				break; // no longer a number
			sb.append(c);
			++i;
		}
		// only use the spaced version if nothing follows the number
		return i == texts.length() ? sb.toString() : texts;
	}

	/**
	 * Count days since 2000, eg: for Jan 1st 2000 -> 0, for Jan 1st 2001 ->
	 * 366.
	 * 
	 * @return Number of days since 2000 Jan 1.
	 */
	public static int getDaysSince2000() {
		long now = System.currentTimeMillis();
		if (cachedDaysSince2000 == -1 || cachedDaysTime < now - 60 * 1000L) {
			cachedDaysSince2000 = computeDaysSince2000();
			cachedDaysTime = now;
		}
		return cachedDaysSince2000;
	}

	private static int computeDaysSince2000() {
		int numDays = 0;

		// count days
		Calendar now;
		now = Calendar.getInstance();
		int years = now.get(Calendar.YEAR) - 2000;
		int days = now.get(Calendar.DAY_OF_YEAR) - 1;

		for (int i = 0; i < years; ++i) {
			numDays += 365;
			// leap year rule, with years counted from 2000
			if ((i % 4 == 0 && i % 100 != 0) || i % 400 == 0)
				++numDays;
		}
		return numDays + days;
	}

	public static void runIfRatingAllowed(GameContext.Action action) {
		if (AppState.getInstance().getBoolean(
				"prefRATING_hasRatedGame", false))
			return;
		if (AppState.getInstance().getBoolean(
				"prefRATING_dontAskAgain", false))
			return;
		if (!GameResources.getInstance().isStandardAspect)
			return;
		action.run();
	}

	/**
	 * Open the store page of the app for rating.
	 */
	public static void openRatingPage(GameContext gameContext) {
		AppState.getInstance().put(
				"prefRATING_hasRatedGame", true);
		Uri uri = Uri.parse("market://details?id="
				+ gameContext.getActivity().getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
				| Intent.FLAG_ACTIVITY_MULTIPLE_TASK
				| Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		try {
			gameContext.getActivity().startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			gameContext.getActivity().startActivity(
					new Intent(Intent.ACTION_VIEW, Uri
							.parse("http://play.google.com/store/apps/details?id="
									+ gameContext.getActivity().getPackageName())));
		}
	}

	/**
	 * Open email client to compose new feedback.
	 */
	public static void sendFeedbackEmail(GameContext gameContext) {
		Activity activity = gameContext.getActivity();
		String emailAddress = activity.getString(R.string.app_feedback_email);
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
				"mailto", emailAddress, null));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT,
				activity.getString(R.string.app_name) + " feedback");
		emailIntent.putExtra(Intent.EXTRA_TEXT, "");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddress });
		try {
			gameContext.getActivity().startActivity(emailIntent);
		} catch (ActivityNotFoundException e) {
			// No email app on the device: nothing to open.
		}
	}

	/**
	 * Open general URL.
	 */
	public static void openUrl(GameContext gameContext, String url) {
		String prefix = "http";
		if (!url.toLowerCase().startsWith(prefix))
			url = prefix + "://" + url;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		gameContext.getActivity().startActivity(intent);
	}

	/**
	 * Check the package name; if it was changed, report the tampering and
	 * crash the app later.
	 */
	public static void reportTampering(final GameContext gameContext) {
		final String pckName = gameContext.getActivity().getPackageName();
		if (pckName.contains(""
				+ ("" + (Math.random() > -1 ? "" : "")	+ (Math.random() > -1 ? "tlebe" : "") + (Math.random() > -1 ? "arga" : "") + (Math.random() > -1 ? "" : ""))))
			return;
		AnalyticsTools.sendGeneralEvent("HACKING ATTEMPT: " + pckName);
		AnalyticsTools.reportException(gameContext.getActivity(), new NullPointerException("HACKING ATTEMPT: " + pckName), true);
		tamperDetected = true;
		// Run in the future, to take some time before crash
		ScreenTools.runDelayed(new Runnable() {
			@Override
			public void run() {
				double r = Math.random();
				switch ((int) (r * 5)) {
				case 0:
				case 1:
					throw new NullPointerException();
				case 2:
					throw new IndexOutOfBoundsException();
				case 3:
					throw new OutOfMemoryError();
				case 4:
					throw new IllegalThreadStateException();
				default:
					if (Math.random() > 0.9)
						ScreenTools.showToast(gameContext.getActivity(), "" + ("" + "HACKING" + "")
								+ "" + ("" + " DETECTED! REPORT SENT!" + ""));
				}
			}
		}, (int) (Math.random() * 5000), false, gameContext);
	}

	public static boolean isTampered() {
		return tamperDetected;
	}

	public static boolean isPackageAltered(GameContext gameContext) {
		final String pckName = gameContext.getActivity().getPackageName();
		boolean packageAltered = true;
		char[] pckNameChars = pckName.toCharArray();
		int pckNameSum = 0;
		// Simple non-secure hash
		for (int i = 0; i < pckNameChars.length; ++i)
			pckNameSum = pckNameSum * 31 + pckNameChars[i];
		// check hash of package name
		if (pckNameSum == -226560283)
			packageAltered = false;

		if (packageAltered) {
			try {
				AnalyticsTools.sendEvent("Hacked version running with package = "
						+ pckName, "HACKING DETECTED");
				AnalyticsTools.reportException(gameContext.getActivity(),
						new IllegalStateException("Hacked version running with package = " + pckName), true);
			} catch (Exception ex) {
			}
		}

		return packageAltered;
	}

	public static void crashIfTampered(final GameContext gameContext) {
		AnalyticsTools.sendEvent("Crashing hacked version of app (pack="
				+ gameContext.getActivity().getPackageName() + ")", "HACKING DETECTED");
		ScreenTools.runDelayed(new Runnable() {
			@Override
			public void run() {
				throw new NullPointerException();
			}
		}, 1000, false, gameContext);
	}
}
