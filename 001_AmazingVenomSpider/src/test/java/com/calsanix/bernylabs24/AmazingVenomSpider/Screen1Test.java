/*
 * Drives Screen1 under Robolectric: one test fires canvas touches with a sprite's visibility set
 * and reads the stored pair of conditions, the other calls one frame lambda directly with a value
 * that is not a boolean and checks the App Inventor error it raises.
 */
package com.calsanix.bernylabs24.AmazingVenomSpider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.appinventor.components.runtime.errors.YailRuntimeError;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Screen1Test {

	@Test
	public void touchEvaluatesEachSpriteThroughTheFrame() {
		Screen1 screen = Robolectric.buildActivity(Screen1.class).setup().get();
		screen.ImageSprite2.Visible(false);

		screen.Canvas1.Touched(10f, 20f, false);
		// ImageSprite2's slot comes first: not false and invisible gives false; ImageSprite1 stays
		// visible, giving true.
		assertEquals(Arrays.asList(false, true), screen.touchResults);

		screen.Canvas1.Touched(10f, 20f, true);
		assertEquals(Arrays.asList(false, false), screen.touchResults);
	}

	@Test
	public void unboundTouchedAnySpriteRaisesRuntimeError() throws Throwable {
		Screen1$frame0 frame = new Screen1$frame0();
		frame.$touchedAnySprite = Object.class.getPackage();
		try {
			frame.lambda$Fn60.apply0();
			fail("no runtime error");
		} catch (YailRuntimeError e) {
			assertEquals("The variable TouchedAnySprite is not bound in the current context", e.getMessage());
			assertEquals("Unbound Variable", e.getErrorType());
		}
	}
}
