// STAND-IN for the terminal's camera under Robolectric (see the class comment and README.md).
package stubs;

import android.hardware.Camera;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * STAND-IN for the terminal's camera (a device) under Robolectric: focusing succeeds at once, and
 * a picture is the JPEG of the scene the lens sees, the image file named by the system property
 * camera.scene. With no scene, Robolectric's empty picture stays.
 */
@Implements(Camera.class)
public class ShadowSceneCamera extends ShadowCamera {
	@RealObject
	private Camera mCamera;

	@Implementation
	@Override
	protected void autoFocus(Camera.AutoFocusCallback callback) {
		// Runs the callback at once and always reports success, unlike Android's Camera, which
		// calls it later, once focusing ends, and may report failure.
		callback.onAutoFocus(true, mCamera);
	}

	@Implementation
	@Override
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		String scene = System.getProperty("camera.scene");
		if (scene == null) {
			super.takePicture(shutter, raw, jpeg);
			return;
		}
		byte[] picture;
		try {
			picture = Files.readAllBytes(Paths.get(scene));
		} catch (IOException e) {
			throw new IllegalStateException("camera.scene can't be read: " + scene, e);
		}
		if (shutter != null) {
			shutter.onShutter();
		}
		if (raw != null) {
			raw.onPictureTaken(null, mCamera);
		}
		if (jpeg != null) {
			jpeg.onPictureTaken(picture, mCamera);
		}
	}
}
