/*
 * Launches route planning in one of three installed map apps and converts coordinates between the
 * BD-09 and GCJ-02 systems. openNav picks an app by mapType and checks through the PackageManager
 * that it is installed. It then calls the matching builder, which composes a custom-scheme URI,
 * restricts an ACTION_VIEW intent to that package and starts it. The builders take GCJ-02
 * coordinates: openBaiDuNavi converts them to BD-09 first, while the other two pass them through
 * unchanged. A start latitude of 0 means no origin is sent.
 */
package com.norledex.won.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

public class MapUtil {

    /**
     * These package names serve both the install check and setPackage, so each intent can resolve
     * only to that app.
     */
    public static final String PN_GAODE_MAP = "com.autonavi.minimap";
    public static final String PN_BAIDU_MAP = "com.baidu.BaiduMap";
    public static final String PN_TENCENT_MAP = "com.tencent.map";

    //判断高德地图（AutoNavi）是否安装
    public static boolean isGdMapInstalled(Context context) {
        return isInstallPackage(context, PN_GAODE_MAP);
    }

    //判断百度地图（BaiduNavi）是否安装
    public static boolean isBaiduMapInstalled(Context context) {
        return isInstallPackage(context, PN_BAIDU_MAP);
    }

    //判断腾讯地图（QQMap）是否安装
    public static boolean isTencentMapInstalled(Context context) {
        return isInstallPackage(context, PN_TENCENT_MAP);
    }

    private static boolean isInstallPackage(Context context, String packageName) {
        // Asked of the PackageManager, as other apps' data directories are hidden from this app.
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    ///#region BD-09 与 GCJ-02 坐标互转
    //系数 52.35987755982988 = π * 3000 / 180
    //BD-09 to GCJ-02
    //@return 重新偏移后的坐标值
    public static double[] bdToGaoDe(double bd_lat, double bd_lon) {
        // Subtracts the fixed offset (0.0065 longitude, 0.006 latitude), then in polar form
        // shrinks the radius by 0.00002·sin(lat·k) and turns the angle by −0.000003·cos(lon·k)
        // before converting back. Takes (lat, lon) but returns [lon, lat].
        double[] gaoDe = new double[2];
        double x = bd_lon - 0.0065, y = bd_lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * 52.35987755982988);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * 52.35987755982988);
        gaoDe[0] = z * Math.cos(theta);
        gaoDe[1] = z * Math.sin(theta);
        return gaoDe;
    }

    //GCJ-02 to BD-09
    private static double[] gaoDeToBaidu(double gd_lon, double gd_lat) {
        // Reverses bdToGaoDe: the radius and angle perturbations are added instead of subtracted,
        // and the offset is added back at the end; takes and returns longitude first.
        double[] baidu = new double[2];
        double x = gd_lon, y = gd_lat;
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * 52.35987755982988);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * 52.35987755982988);
        baidu[0] = z * Math.cos(theta) + 0.0065;
        baidu[1] = z * Math.sin(theta) + 0.006;
        return baidu;
    }

    /**
     * BD坐标转换为GCJ-02坐标
     *
     * @param latLng
     */
    public static LatLng BD09ToGCJ02(LatLng latLng) {
        // Uses the same arithmetic as bdToGaoDe, reading and writing LatLng fields instead of an
        // array.
        LatLng gcjLatLng = new LatLng(0, 0);
        double x = latLng.longitude - 0.0065, y = latLng.latitude - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * 52.35987755982988);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * 52.35987755982988);
        gcjLatLng.longitude = z * Math.cos(theta);
        gcjLatLng.latitude = z * Math.sin(theta);
        return gcjLatLng;
    }


    /**
     * Uses the same arithmetic as gaoDeToBaidu. Example: (0, 0) gives z = 0, so the result is just
     * the offset, [0.006, 0.0065].
     */
    public static double[] gcj02_To_Bd09(double lat, double lon) {
        double x = lon, y = lat;
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * 52.35987755982988);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * 52.35987755982988);
        double bd_lon = z * Math.cos(theta) + 0.0065;
        double bd_lat = z * Math.sin(theta) + 0.006;
        return new double[]{bd_lat, bd_lon};
    }

    //经纬度坐标
    private static class LatLng {
        public double longitude = 0;
        public double latitude = 0;

        public LatLng(double Longitude, double Latitude) {
            this.longitude = Longitude;
            this.latitude = Latitude;
        }

        @Override
        public String toString() {
            return "{lat:" + latitude + ",lng:" + longitude + "}";
        }
    }
    ///#endregion


    /// <summary>
    /// 打开客户端导航
    /// </summary>
    /// <param name="mapType">1BdMap 2TxMap 3GdMap 其他:按已安装的地图依次尝试</param>
    /// <param name="lat">目的经纬度</param>
    /// <param name="lon"></param>
    /// <param name="name">目的地名字</param>
    public static void openNav(short mapType, Context context, double lat, double lon, String name) {
        // Start arguments are passed as 0 and null, so every builder omits the origin. Any type
        // other than 1, 2 or 3 tries PN_BAIDU_MAP, PN_TENCENT_MAP and then PN_GAODE_MAP, and shows
        // the same toast as type 1 when none is installed.
        switch (mapType) {
            case 1:
                if (isBaiduMapInstalled(context))
                    openBaiDuNavi(context, 0, 0, null, lat, lon, name);
                else
                    Toast.makeText(context, "请先安装百度地图", Toast.LENGTH_SHORT).show();
                break;
            case 2:
                if (isTencentMapInstalled(context))
                    openTencentMap(context, 0, 0, null, lat, lon, name);
                else
                    Toast.makeText(context, "请先安装腾讯地图", Toast.LENGTH_SHORT).show();
                break;
            case 3:
                if (isGdMapInstalled(context))
                    openGaoDeNavi(context, 0, 0, null, lat, lon, name);
                else
                    Toast.makeText(context, "请先安装高德地图", Toast.LENGTH_SHORT).show();
                break;
            default:
                if (isBaiduMapInstalled(context))
                    openBaiDuNavi(context, 0, 0, null, lat, lon, name);
                else if (isTencentMapInstalled(context))
                    openTencentMap(context, 0, 0, null, lat, lon, name);
                else if (isGdMapInstalled(context))
                    openGaoDeNavi(context, 0, 0, null, lat, lon, name);
                else
                    Toast.makeText(context, "请先安装百度地图", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /// <summary>
    /// 高德地图导航
    /// </summary>
    /// <param name="startLat">起点，为0时不传起点</param>
    /// <param name="sName">起点名字</param>
    /// <param name="destLat">目的地</param>
    /// <param name="destName">目的地名字</param>
    public static void openGaoDeNavi(Context context, double startLat, double startLon, String sName, double destLat, double destLon, String destName) {
        // 导航路径意图
        String data = "amapuri://route/plan?sourceApplication=" + "maxuslife";
        // 0 is the sentinel for no start point, so a start latitude of exactly 0 is dropped as
        // well.
        if (startLat != 0) {
            data += "&sname=" + sName + "&slat=" + startLat + "&slon=" + startLon;
        }
        // Example: destination 31.2, 121.5 named X appends
        // "&dlat=31.2&dlon=121.5&dname=X&dev=0&t=0".
        data += "&dlat=" + destLat + "&dlon=" + destLon + "&dname=" + destName + "&dev=0" + "&t=0";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage(PN_GAODE_MAP);
        intent.setData(Uri.parse(data));
        // startActivity throws ActivityNotFoundException when no activity in the package accepts
        // the URI; openNav checks the install before calling.
        context.startActivity(intent);
    }


    /// <summary>
    /// 腾讯地图导航参数
    /// </summary>
    /// <param name="startLat">起点，为0时不传起点</param>
    /// <param name="sName">起点名字</param>
    /// <param name="destLat">目的地</param>
    /// <param name="destName">目的地名字</param>
    public static void openTencentMap(Context context, double startLat, double startLon, String sName, double destLat, double destLon, String destName) {
        String uriPart = "qqmap://map/routeplan?type=drive&policy=0&referer=zhongshuo";

        // 导航路径
        if (startLat != 0) {
            uriPart += "&from=";
            uriPart += sName;
            uriPart += "&fromcoord=";
            uriPart += startLat;
            uriPart += ",";
            uriPart += startLon;
        }

        // Example: destination 31.2, 121.5 named X adds "&to=X&tocoord=31.2,121.5".
        uriPart += "&to=";
        uriPart += destName;
        uriPart += "&tocoord=";
        uriPart += destLat;
        uriPart += ",";
        uriPart += destLon;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage(PN_TENCENT_MAP);
        intent.setData(Uri.parse(uriPart));
        context.startActivity(intent);
    }


    /// <summary>
    /// 百度地图
    /// </summary>
    /// <param name="startLat">起点，为0时不传起点</param>
    /// <param name="sName">起点名字</param>
    /// <param name="destLat">目的地</param>
    /// <param name="destName">目的地名字</param>
    public static void openBaiDuNavi(Context context, double startLat, double startLon, String sName, double destLat, double destLon, String destName) {
        // gcj02_To_Bd09 takes (lat, lon) and returns [lat, lon].
        double[] bd09dest = gcj02_To_Bd09(destLat, destLon);
        double bd09latDest = bd09dest[0];
        double bd09lonDest = bd09dest[1];

        StringBuilder sb = new StringBuilder();

        sb.append("baidumap://map/direction?mode=driving&");
        if (startLat != 0) {
            double[] bd09start = gcj02_To_Bd09(startLat, startLon);
            double bd09latstart = bd09start[0];
            double bd09lonstart = bd09start[1];
            // 导航路径
            sb.append("origin=latlng:");
            sb.append(bd09latstart);
            sb.append(",");
            sb.append(bd09lonstart);
            sb.append("|name:");
            sb.append(sName);
        }
        // Example: GCJ-02 destination (0, 0) becomes BD-09 (0.006, 0.0065) and is appended as
        // "&destination=latlng:0.006,0.0065|name:X".
        sb.append("&destination=latlng:");
        sb.append(bd09latDest);
        sb.append(",");
        sb.append(bd09lonDest);
        sb.append("|name:");
        sb.append(destName);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage(PN_BAIDU_MAP);
        intent.setData(Uri.parse(sb.toString()));
        context.startActivity(intent);
    }
}
