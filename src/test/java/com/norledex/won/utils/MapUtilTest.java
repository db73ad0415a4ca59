/*
 * Checks coordinate conversion between map datums and the navigation intents built from it.
 * Converting to Baidu's system moves a point by about 0.006 in latitude and 0.0065 in longitude.
 * Converting back returns to within 0.00002. Navigation from the page picks a map app by number
 * and shows a toast when the app it needs is missing.
 */
package com.norledex.won.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.norledex.won.SoonWonActivity;
import com.norledex.won.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapUtilTest {
	private static final double LAT = 39.908722, LON = 116.397499;

	@Test
	public void conversionsComeBackCloseToTheirStart() {
		double[] bd = MapUtil.gcj02_To_Bd09(LAT, LON);
		assertEquals(LAT + 0.006, bd[0], 0.001);
		assertEquals(LON + 0.0065, bd[1], 0.001);
		// bdToGaoDe returns longitude first, then latitude.
		assertArrayEquals(new double[] { LON, LAT }, MapUtil.bdToGaoDe(bd[0], bd[1]), 0.00002);
	}

	@Test
	public void baiduNavigationGetsBaiduCoordinates() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		MapUtil.openBaiDuNavi(a, LAT, LON, "Home", LAT, LON, "Gate");
		Intent nav = shadowOf(a).getNextStartedActivity();
		assertEquals(MapUtil.PN_BAIDU_MAP, nav.getPackage());
		double[] bd = MapUtil.gcj02_To_Bd09(LAT, LON);
		// The Baidu URI carries both ends in Baidu coordinates, with each name after a pipe, and
		// is compared after decoding.
		String at = "latlng:" + bd[0] + "," + bd[1];
		assertEquals("baidumap://map/direction?mode=driving&origin=" + at + "|name:Home&destination=" + at + "|name:Gate",
				Uri.decode(nav.getDataString()));
	}

	@Test
	public void navigationFromThePageAsksForAMapAppWhenNoneIsInstalled() {
		SoonWonActivity a = TestApp.launch();
		// Type 2 with no map app installed asks for the Tencent app, and type 0 asks for the Baidu
		// one.
		TestApp.bridge(a).openNav(2, LAT, LON, "Gate");
		ShadowLooper.idleMainLooper();
		assertEquals("请先安装腾讯地图", ShadowToast.getTextOfLatestToast());
		TestApp.bridge(a).openNav(0, LAT, LON, "Gate");
		ShadowLooper.idleMainLooper();
		assertEquals("请先安装百度地图", ShadowToast.getTextOfLatestToast());

		PackageInfo map = new PackageInfo();
		map.packageName = MapUtil.PN_TENCENT_MAP;
		shadowOf(a.getPackageManager()).installPackage(map);
		// With the Tencent app installed, type 0 opens it instead of asking for Baidu.
		TestApp.bridge(a).openNav(0, LAT, LON, "Gate");
		ShadowLooper.idleMainLooper();
		assertEquals(MapUtil.PN_TENCENT_MAP, shadowOf(a).getNextStartedActivity().getPackage());
	}
}
