/*
 * Checks what the launcher's PrpActivity shows at start. The camera fragment must not report a
 * usable camera until the preview surface exists and a first frame has arrived. Leaving for the
 * history screen between surface creation and the delayed camera open must keep the flash button
 * hidden. With no camera registered, a toast is expected instead.
 */
package br.com.ixrinia.prp.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.Camera;
import android.view.View;

import br.com.ixrinia.prp.mobile.camera.Device;
import br.com.ixrinia.prp.mobile.client.ClientActivity;
import br.com.ixrinia.prp.mobile.prp.activity.PrpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The launcher starts the camera screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void showsTheCameraScreenAndOpensTheCameraOnItsFirstFrame() {
        // "torch" among the flash modes is what makes the flash button expected to turn visible.
        Device.addCamera("off,torch", "auto");
        PrpActivity activity = Device.launch(new Intent()).get();
        ClientActivity camera = (ClientActivity) activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
        assertNotNull(activity.findViewById(R.id.captureCameraButton));
        // Launched but without a preview surface, the camera is not yet usable.
        assertFalse(camera.canUseCamera());

        Camera opened = Device.showPreview(activity);

        assertNotNull(opened);
        assertTrue(camera.canUseCamera());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_flash_button).getVisibility());
    }

    @Test
    public void aCameraScreenLeftBeforeItsCameraOpensLeavesTheCameraClosed() {
        Device.addCamera("off,torch", "auto");
        PrpActivity activity = Device.launch(new Intent()).get();
        View flash = activity.findViewById(R.id.camera_flash_button);

        Device.createSurface(activity);
        // The screen is left before the 300 ms delay passes, after which the camera would open;
        // idle(400) runs past that moment.
        activity.showHistory(-1);
        Device.idle(400);

        assertEquals(View.GONE, flash.getVisibility());
    }

    @Test
    public void withoutACameraSaysSo() {
        // No addCamera here, so no camera info or camera feature exists.
        Device.launch(new Intent());
        assertEquals("No camera on this device", ShadowToast.getTextOfLatestToast());
    }
}
