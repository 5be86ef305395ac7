package com.melrolia.OTAUpdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melrolia.OTAUpdate.Services.DictionaryEntry;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * App updates (JOBS.md A1-A8).
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
	@Test
	@SuppressWarnings("unchecked")
	public void apkListIsKeptInPreferences() {
		android.content.Context ctx = RuntimeEnvironment.getApplication();
		assertTrue(PackageHandler.DeserializeAPKInfo(ctx).isEmpty());
		ArrayList<DictionaryEntry<String, Object>[]> ls = new ArrayList<DictionaryEntry<String, Object>[]>();
		ls.add(new DictionaryEntry[] { new DictionaryEntry<String, Object>("ResourceID", 7L),
				new DictionaryEntry<String, Object>("title", "Mail") });
		PackageHandler.SerializeAPKInfo(ctx, ls);
		ArrayList<DictionaryEntry<String, Object>[]> back = PackageHandler.DeserializeAPKInfo(ctx);
		assertEquals(1, back.size());
		assertEquals(7L, back.get(0)[0].GetValue());
		assertEquals("title", back.get(0)[1].GetKey());
		assertEquals("Mail", back.get(0)[1].GetValue());
	}
}
