package com.bpi.pa.client;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the billing SDK's client, which is not rebuilt here. It
 * answers unpaid: getStatus() is 0 and startPurchase() does not change that.
 * Only a test's own call to setTestStatus may make it answer purchased (1).
 */
public final class BillingClient {
	private static int testStatus = 0;

	public BillingClient() {
	}

	public final void init(MIDlet midlet) {
	}

	public final void close() {
	}

	public final int getStatus() {
		return testStatus;
	}

	public final void startPurchase() {
		System.out.println("BillingClient stand-in: no billing service, the game stays unpaid");
	}

	/**
	 * For tests only: sets the status that getStatus() answers.
	 */
	public static final void setTestStatus(int status) {
		testStatus = status;
	}
}
