package com.norleto.fortconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LinkResultActivitiesTest {

    @Test
    public void retryReopensCodeEntryAndFinishes() {
        FailedLinkActivity activity = Robolectric.buildActivity(FailedLinkActivity.class).setup().get();
        activity.findViewById(R.id.buttonRetry).performClick();
        assertEquals(CodeActivationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void successShowsItsLayout() {
        SuccessLinkActivity activity = Robolectric.buildActivity(SuccessLinkActivity.class).setup().get();
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, activity.getText(R.string.text_success_link), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, views.size());
    }
}
