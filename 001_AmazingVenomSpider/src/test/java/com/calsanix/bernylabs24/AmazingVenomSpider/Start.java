package com.calsanix.bernylabs24.AmazingVenomSpider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts Screen1 under Robolectric, sets the sprites' visibility, delivers one touch of the canvas
 * as the canvas does, and prints the two results. Not a test: run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() {
		Screen1 screen = Robolectric.buildActivity(Screen1.class).setup().get();
		screen.ImageSprite1.Visible(Boolean.parseBoolean(System.getProperty("ImageSprite1", "true")));
		screen.ImageSprite2.Visible(Boolean.parseBoolean(System.getProperty("ImageSprite2", "true")));
		screen.Canvas1.Touched(Float.parseFloat(System.getProperty("x", "0")),
				Float.parseFloat(System.getProperty("y", "0")),
				Boolean.parseBoolean(System.getProperty("touchedAnySprite", "false")));
		System.out.println(Screen1.Lit181 + ": " + screen.touchResults.get(0));
		System.out.println(Screen1.Lit15 + ": " + screen.touchResults.get(1));
	}
}
