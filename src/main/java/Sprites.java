/*
 * keeps the game's images in static fields and loads each from a PNG resource named after it, such
 * as /background.png for background; load returns an image already held, so a loader called again
 * does no work for it; the logo and title loaders return 0 on success and -1 on failure, and
 * loadGameImages also steps a Gauge and repaints the canvas after each image
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

// ...............................THE GAME'S IMAGES...........................
public final class Sprites {

	static Image firstLogo;
	static Image secondLogo;
	static Image thirdLogo;
	static Image titleImage;
	static Image titleCaption;
	static Image menuDecoration;
	static Image headerLogo;
	static Image scoreBanner;
	static Image background;
	static Image bottomPanel;
	static Image playerSprites;
	static Image cowSprites;
	static Image pipeSprites;
	static Image exhaustSprites;
	static Image vehicleSprites;
	static Image dripSprites;
	static Image bucketImage;

	static final Image load(Image loaded, String name) throws java.io.IOException {
		if (loaded != null) {
			return loaded;
		}
		// the resource path is a slash, the name, then .png
		return Image.createImage(new StringBuffer().append("/").append(name).append(".png").toString());
	}

	static final Image loadStep(Image loaded, String name, Gauge gauge, Canvas canvas) throws java.io.IOException {
		loaded = load(loaded, name);
		gauge.step();
		// serviceRepaints waits until the pending repaint has been painted, so the bar shows this
		// step before the next image starts loading
		canvas.repaint();
		canvas.serviceRepaints();
		return loaded;
	}

	final int loadFirstLogo() {
		try {
			firstLogo = load(firstLogo, "firstLogo");
		} catch (Exception ex) {
			return -1;
		}
		return 0;
	}

	final int loadSecondLogo() {
		try {
			secondLogo = load(secondLogo, "secondLogo");
		} catch (Exception ex) {
			return -1;
		}
		return 0;
	}

	final int loadThirdLogo() {
		try {
			thirdLogo = load(thirdLogo, "thirdLogo");
		} catch (Exception ex) {
			return -1;
		}
		return 0;
	}

	final int loadTitleImages() {
		try {
			titleImage = load(titleImage, "titleImage");
			titleCaption = load(titleCaption, "titleCaption");
		} catch (Exception ex) {
			return -1;
		}
		return 0;
	}

	// loads all at the first call of a start, one gauge step an image, and a last step when done
	final int loadGameImages(Gauge gauge, Canvas canvas) {
		// twelve loads plus the final step raise value by 13, so with a 13-step gauge a later call
		// returns at once
		if (gauge.value == gauge.steps) {
			return 0;
		}
		try {
			menuDecoration = loadStep(menuDecoration, "menuDecoration", gauge, canvas);
			headerLogo = loadStep(headerLogo, "headerLogo", gauge, canvas);
			scoreBanner = loadStep(scoreBanner, "scoreBanner", gauge, canvas);
			background = loadStep(background, "background", gauge, canvas);
			bottomPanel = loadStep(bottomPanel, "bottomPanel", gauge, canvas);
			playerSprites = loadStep(playerSprites, "playerSprites", gauge, canvas);
			cowSprites = loadStep(cowSprites, "cowSprites", gauge, canvas);
			pipeSprites = loadStep(pipeSprites, "pipeSprites", gauge, canvas);
			exhaustSprites = loadStep(exhaustSprites, "exhaustSprites", gauge, canvas);
			vehicleSprites = loadStep(vehicleSprites, "vehicleSprites", gauge, canvas);
			dripSprites = loadStep(dripSprites, "dripSprites", gauge, canvas);
			bucketImage = loadStep(bucketImage, "bucketImage", gauge, canvas);
		} catch (Exception ex) {
			return -1;
		}
		gauge.step();
		return 0;
	}

	final int releaseLogos() {
		firstLogo = null;
		secondLogo = null;
		thirdLogo = null;
		return 0;
	}
}
