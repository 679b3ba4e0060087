/*
 * Checks two ActivityStack pops that start no child activity. Back on a group with nothing pushed
 * finishes the group, and pop(true) over two identical ids leaves one of them on top. The second
 * test fills the private stack field by reflection, so it breaks if that field is renamed or stops
 * being a Stack of String.
 */
package com.caltavik.android.core.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Stack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Robolectric cannot start child activities, so these cover the pops that start none. */
@RunWith(RobolectricTestRunner.class)
public class ActivityStackTest {

    @Test
    public void backOnAnEmptyGroupFinishesIt() {
        ActivityStack group = Robolectric.buildActivity(ActivityStack.class).setup().get();
        group.onBackPressed();
        assertTrue(group.isFinishing());
    }

    @Test
    public void redrawingPopLeavesATopWithoutActivityAlone() throws Exception {
        ActivityStack group = Robolectric.buildActivity(ActivityStack.class).setup().get();
        Field field = ActivityStack.class.getDeclaredField("stack");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        Stack<String> stack = (Stack<String>) field.get(group);
        stack.push("news");
        stack.push("news");
        group.pop(true);
        assertEquals("news", group.getTopActivityId());
    }
}
