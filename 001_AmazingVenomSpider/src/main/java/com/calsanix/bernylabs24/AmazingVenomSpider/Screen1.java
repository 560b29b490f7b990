package com.calsanix.bernylabs24.AmazingVenomSpider;

import com.google.appinventor.components.runtime.Canvas;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.Form;
import com.google.appinventor.components.runtime.ImageSprite;
import com.google.appinventor.components.runtime.errors.YailRuntimeError;

import gnu.lists.LList;

/**
 * The app's screen: a canvas with two image sprites. On a touch of the canvas it evaluates, for
 * each sprite, "not TouchedAnySprite and the sprite is visible" through the handler's frame.
 */
public class Screen1 extends Form {

	static final String Lit15 = "ImageSprite1";
	static final String Lit16 = "Visible";
	static final String Lit181 = "ImageSprite2";
	static final String Lit202 = "TouchedAnySprite";
	static final LList Lit207 = LList.list1("boolean");
	static final LList Lit208 = LList.list2("any", "any");
	static final LList Lit209 = LList.list1("boolean");
	static final LList Lit210 = LList.list2("any", "any");

	Canvas Canvas1;
	ImageSprite ImageSprite1;
	ImageSprite ImageSprite2;

	/** The two conditions of the last touch: for the sprite named by Lit181, then by Lit15. */
	LList touchResults;

	@Override
	protected void $define() {
		Canvas1 = new Canvas(this);
		registerComponent("Canvas1", Canvas1);
		ImageSprite1 = new ImageSprite(this);
		registerComponent(Lit15, ImageSprite1);
		ImageSprite2 = new ImageSprite(this);
		registerComponent(Lit181, ImageSprite2);
	}

	@Override
	public boolean dispatchEvent(Component component, String eventName, Object... args) {
		if (component != Canvas1 || !eventName.equals("Touched")) {
			return false;
		}
		try {
			Canvas1$Touched(args[0], args[1], args[2]);
		} catch (YailRuntimeError e) {
			throw e;
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
		return true;
	}

	public void Canvas1$Touched(Object x, Object y, Object touchedAnySprite) throws Throwable {
		Screen1$frame0 frame = new Screen1$frame0();
		frame.$touchedAnySprite = touchedAnySprite;
		Object first = frame.lambda$Fn58.apply0();
		Object second = frame.lambda$Fn60.apply0();
		touchResults = LList.list2(first == Boolean.FALSE ? first : Screen1$frame0.lambda60(),
				second == Boolean.FALSE ? second : Screen1$frame0.lambda62());
	}
}
