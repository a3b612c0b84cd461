package com.dorvira.android;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import static org.junit.Assert.assertEquals;
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SmokeTest {
	@Test public void res() {
		assertEquals("DorviRa", RuntimeEnvironment.getApplication().getString(R.string.app_name));
		assertEquals("search", RuntimeEnvironment.getApplication().getResources().getResourceEntryName(R.id.search));
	}
}
