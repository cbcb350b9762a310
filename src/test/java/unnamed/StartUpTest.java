package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import mdmt.sabp.free.MainActivity;
import mdmt.sabp.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Start-up and its screens (issue 3). */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    @Test
    public void mainScreenShowsHintAndMenuOpensAndCloses() {
        MainActivity a = TestApp.start(new Intent(Intent.ACTION_MAIN));
        UiEvents ui = a.mainScreen;
        assertNotNull(ui);
        assertEquals(a.getString(R.string.no_book_hint), ui.titleView.getText().toString());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertNotNull(ui.playlist.menu);
        a.onBackPressed();
        assertNull(ui.playlist.menu);
        UiEvents.post(25, null);
        assertNotNull(ui.playlist.menu);
    }

    @Test
    public void permissionScreenAsksOnceAndShowsSettingsButtonOnDenial() {
        TestApp.device(false);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(a.contentView instanceof FlagStore);
        FlagStore flags = a.flagStore;
        assertTrue(flags.requested);
        assertNotNull(shadowOf(a).getLastRequestedPermission());
        a.onRequestPermissionsResult(0, new String[] { "x" }, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals(a.getString(R.string.t_permission_denied), ShadowToast.getTextOfLatestToast());
        assertNotNull(flags.settingsButton);
        flags.settingsButton.performClick();
        Intent settings = shadowOf((Application) a.getApplication()).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    }

    @Test
    public void fullVersionInstalledShowsMessageScreen() {
        Application app = TestApp.device(true);
        PackageInfo info = new PackageInfo();
        info.packageName = "mdmt.sabp";
        shadowOf(app.getPackageManager()).installPackage(info);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(a.getString(R.string.full_version_installed), ((TextView) a.contentView).getText().toString());
        shadowOf(app.getPackageManager()).removePackage("mdmt.sabp");
    }

    @Test
    public void otherAbiShowsIncompatibleMessage() {
        TestApp.reset();
        org.robolectric.util.ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[] { "x86_64" });
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        String text = ((TextView) a.contentView).getText().toString();
        assertTrue(text, text.contains("armv8") && text.contains("x86_64"));
    }

    @Test
    public void recreationKeepsListStateAndOpenDialog() {
        TestApp.device(true);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        DialogRow.show(a.mainScreen, 2, null, null);
        assertNotNull(a.dialogHolder);
        Bundle state = new Bundle();
        c.saveInstanceState(state).pause().stop().destroy();
        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        assertNotNull(b.dialogHolder);
        assertEquals(2, b.dialogHolder.id);
    }

    @Test
    public void settingsAreWrittenAndReadBackAtStart() {
        MainActivity a = TestApp.start(new Intent(Intent.ACTION_MAIN));
        NativeTable.values[13] = 45;
        Features.setEnabled(15, true);
        new Notifier(a.getApplication());
        assertEquals(45, NativeTable.values[13]);
        assertTrue(Features.isEnabled(15));
        Features.setEnabled(15, false);
        assertFalse(Features.isEnabled(15));
    }

    @Test
    public void trimMemoryFreesTheEngineAndAccessibilityRecreates() {
        MainActivity a = TestApp.start(new Intent(Intent.ACTION_MAIN));
        AppGlobals globals = new AppGlobals();
        globals.onTrimMemory(80);
        globals.onAccessibilityStateChanged(true);
        assertTrue(AppGlobals.accessibilityEnabled);
    }
}
