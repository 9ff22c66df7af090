/*
 * Drives the consent dialog that Utils.showSystemGDPR opens on the running activity. The tests
 * check its texts and which button carries which label. They also check the message each button
 * sends to the game and whether the dialog closes afterwards. A reflective reset before each test
 * clears the stored dialog, so every show builds a new one.
 */
package com.tortanix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

public class GdprTest extends PluginTestBase {
    @Before
    public void forgetDialog() throws Exception {
        // The dialog is kept for the life of the process; each test stands for a new one.
        Field dialog = Utils.class.getDeclaredField("gdprDialog");
        // The field is private and static, so it needs setAccessible, and set takes a null target.
        dialog.setAccessible(true);
        dialog.set(null, null);
    }

    /**
     * Shows the dialog with fixed texts, varying only the cancel label, and returns the newest
     * dialog Robolectric recorded.
     */
    private static MaterialDialog show(String cancelTitle) {
        Utils.showSystemGDPR("Privacy", "We use data.", "Read more", "https://example.org/privacy", "Agree", cancelTitle);
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void showsTextsAndAgreeDismisses() {
        MaterialDialog dialog = show("Cancel");
        assertTrue(dialog.isShowing());
        assertEquals("Privacy", dialog.getTitleView().getText().toString());
        assertEquals("We use data.", dialog.getContentView().getText().toString());
        // The agree label goes on the neutral button, the link label on the positive one and
        // cancel on the negative one.
        assertEquals("Agree", dialog.getActionButton(DialogAction.NEUTRAL).getText().toString());
        assertEquals("Read more", dialog.getActionButton(DialogAction.POSITIVE).getText().toString());
        assertEquals("Cancel", dialog.getActionButton(DialogAction.NEGATIVE).getText().toString());

        dialog.getActionButton(DialogAction.NEUTRAL).performClick();
        assertTrue(unityMessages().contains("GameRuntime.TortaNix_GDPRAgree()"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void linkOpensBrowserAndStays() {
        MaterialDialog dialog = show("Cancel");
        // The link button reports the open and starts a browser on the URL. It leaves the dialog
        // showing, so the player can still agree or cancel.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(unityMessages().contains("GameRuntime.TortaNix_GDPROpenUrl()"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/privacy", browser.getDataString());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void cancelSendsCancel() {
        MaterialDialog dialog = show("Cancel");
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(unityMessages().contains("GameRuntime.TortaNix_GDPRCancel()"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void blankCancelTitleGivesNoCancelButton() {
        // A cancel title of only whitespace counts as blank, and the negative button is then
        // hidden instead of shown empty.
        assertEquals(View.GONE, show(" ").getActionButton(DialogAction.NEGATIVE).getVisibility());
    }

    @Test
    public void nullTitleShowsNothing() {
        Utils.showSystemGDPR(null, "We use data.", "Read more", "https://example.org/privacy", "Agree", "Cancel");
        // A null title stops the call before any dialog is built, so no dialog was recorded.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
