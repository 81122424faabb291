package slam.ajni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {
	@Test
	public void initReachesTheDevice() {
		AJniMethod jni = new AJniMethod();
		assertEquals(1, jni.Mini_Init());
		byte[] buf = new byte[64];
		assertEquals(1, jni.Mini_version_get((byte) 5, buf));
		assertTrue(new String(buf).startsWith("M66"));
		assertEquals(1, jni.Mini_release());
	}
}
