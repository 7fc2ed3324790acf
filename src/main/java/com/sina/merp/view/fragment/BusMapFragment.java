/*
 * Shows a shuttle bus route on a Baidu map and then keeps moving a bus marker to the bus's latest
 * reported position. initData reads the contact JSON passed in by the hosting SimpleBackActivity,
 * then asks the server for the route. The route reply and each position reply reach mHandler as
 * messages, and the map is changed only from there. A successful route load draws the polyline and
 * markers and starts getBusLocationThread, which polls for the position every five seconds.
 * onDestroy stops that thread before it releases the map and the marker bitmaps.
 */
package com.sina.merp.view.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.loopj.android.http.RequestParams;
import com.sina.merp.intent.ActivitySwitcher;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.helper.BitmapHelper;
import com.sina.merp.helper.PixelHelper;
import com.sina.merp.sub_activity.SimpleBackActivity;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.vdun.controller.VDunController;
import com.sina.merp.vdun.controller.VDunNetController;
import com.sina.merp.view.widget.lock.LockController;
import com.sina.merp.view.widget.web.logical.HttpController;
import com.sina.vdun.internal.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;

public class BusMapFragment extends TitleBarFragment {

    @BindView(id = R.id.map_bmapView, click = true)
    private MapView mapView;

    @BindView(id = R.id.map_update_time, click = true)
    private TextView updateTime;

    @BindView(id = R.id.map_button_up, click = true)
    Button btnUp;

    @BindView(id = R.id.map_button_down, click = true)
    Button btnDown;

    @BindView(id = R.id.map_button_switch, click = true)
    Button btnTraffic;

    @BindView(id = R.id.map_contact_name, click = true)
    private TextView contactName;

    @BindView(id = R.id.map_tel_img, click = true)
    ImageView imgPhone;

    @BindView(id = R.id.map_email_img, click = true)
    ImageView imgEmail;

    /**
     * Contact and route fields filled by setContactInfo; id is sent with the route request and
     * imei with every position poll.
     */
    private String strContactName ;
    private String strContactTel ;
    private String strContactEmail ;
    private String id ;
    private String imei;




    private BaiduMap baiduMap;
    private Marker markerBusLocation;
    private Marker markerBegin;
    private Marker markerEnd;
    /**
     * Map status cached by widgetClick so the zoom buttons step from the current zoom level.
     */
    private MapStatus mapStatus;
    /**
     * Zoom limits read from the map once in setMapView; controlZoomShow compares the live zoom
     * against them.
     */
    private float maxZoomLevel;
    private float minZoomLevel;

    /**
     * Every route point in server order, used for the polyline; cleared in onDestroy.
     */
    private List<LatLng> locData = new ArrayList<LatLng>();
    /**
     * Intermediate stop points, meaning those with stop_f == 1 that are neither first nor last.
     */
    private List<LatLng> stationData = new ArrayList<LatLng>();
    /**
     * Marker options gathered during setData and added to the map in one batch call; a fresh list
     * is made on each setData call.
     */
    private List<OverlayOptions> overlayList;
    private boolean bTraffic = false;
    private String title;

    /**
     * Message codes sent to mHandler; they carry network results back to the thread that owns
     * mHandler.
     */
    private final int GET_DATA_SUCCESS = 1;
    private final int GET_DATA_FAIL = 2;
    private final int GET_BUS_LOCATION_SUCCESS = 3;
    private final int GET_BUS_LOCATION_FAIL = 4;

    BitmapDescriptor busLocBitmap;
    BitmapDescriptor beginBitmap;
    BitmapDescriptor endBitmap;
    BitmapDescriptor stationBitmap;
    BitmapDescriptor stationBitmapHide;

    @Override
    protected View inflaterView(LayoutInflater inflater, ViewGroup container, Bundle arg2) {
        return View.inflate(outsideAty, R.layout.layout_schedule_bus_map, null);
    }

    @Override
    protected void widgetClick(View v) {
        super.widgetClick(v);
        // Read before the switch so the zoom buttons step by exactly one level from where the map
        // is now.
        mapStatus = baiduMap.getMapStatus();
        switch (v.getId()) {
            case R.id.map_button_up:
                // controlZoomShow runs right after so the button states follow the new zoom; the
                // status-change listener also calls it.
                baiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(mapStatus.zoom + 1));
                controlZoomShow();
                break;
            case R.id.map_button_down:
                baiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(mapStatus.zoom - 1));
                controlZoomShow();
                break;
            case R.id.map_button_switch:
                bTraffic = !bTraffic;
                if (bTraffic) {
                    btnTraffic.setBackgroundResource(R.mipmap.map_press);
                } else {
                    btnTraffic.setBackgroundResource(R.mipmap.map_unpress);
                }
                // The traffic layer and the button background are both driven by the one bTraffic
                // flag, so they stay in sync.
                baiduMap.setTrafficEnabled(bTraffic);
                break;
            case R.id.map_email_img:
                email();
                break;
            case R.id.map_tel_img:
                dial();
                break;
        }
        mapStatus = baiduMap.getMapStatus();
    }

    @Override
    protected void setActionBarRes(ActionBarRes actionBarRes) {
        super.setActionBarRes(actionBarRes);
        actionBarRes.title = title;
        actionBarRes.backImageId = R.mipmap.lt_button_back;
    }

    @Override
    protected void initData() {
        super.initData();
        // Order matters: the map must exist before markers are drawn, and setContactInfo must fill
        // id and imei before GetData sends the request and the poller uses imei.
        setMapView(mapView);
        setOverlayBitmap();
        setContactInfo(((SimpleBackActivity) outsideAty).getBundleData().getString("map"));
        GetData();
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        outsideAty.finish();
        outsideAty.overridePendingTransition(R.anim.in_from_left_normal,R.anim.out_to_right_normal);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The poller is stopped first, which blocks until its thread ends. The handler checks
        // m_hGetLocThread and busLocBitmap, so any late position message is then ignored instead
        // of touching released bitmaps.
        stopGetLocThread();
        try {
            if (mapView != null) {
                mapView.onDestroy();
            }
            if (busLocBitmap != null) {
                busLocBitmap.recycle();
                busLocBitmap = null;
            }
            if (beginBitmap != null) {
                beginBitmap.recycle();
                beginBitmap = null;
            }
            if (endBitmap != null) {
                endBitmap.recycle();
                endBitmap = null;
            }
            if (stationBitmap != null) {
                stationBitmap.recycle();
                stationBitmap = null;
            }
            if (stationBitmapHide != null) {
                stationBitmapHide.recycle();
                stationBitmapHide = null;
            }
            if (stationData != null) {
                stationData.clear();
            }
            if (locData != null) {
                locData.clear();
            }
            markerBegin = null;
            markerBusLocation = null;
            markerEnd = null;
            overlayList = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the map's built-in ZoomControls child and hides it.
     */
    private void hideDefaultBtn() {
        int count = mapView.getChildCount();
        View scale = null;
        for (int i = 0; i < count; i++) {
            View child = mapView.getChildAt(i);
            if (child instanceof ZoomControls) {
                scale = child;
                break;
            }
        }
        scale.setVisibility(View.GONE);
    }

    private void dial() {
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+strContactTel));
        outsideAty.startActivity(intent);
    }

    private void email() {
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("text/plain");
        // EXTRA_EMAIL expects an array of addresses, so the single contact address is wrapped in
        // one.
        String[] emailReciver = new String[]{strContactEmail};
        email.putExtra(Intent.EXTRA_EMAIL, emailReciver);
        LockController.forceForeground();
        outsideAty.startActivityForResult(email, ActivitySwitcher.RequestCode.EMAIL);
    }

    /**
     * Turns off rotate and overlook gestures so the map stays flat and north-up, and sets the zoom
     * button states once at startup.
     */
    public void setMapView(MapView mapView) {
        baiduMap = mapView.getMap();
        baiduMap.getUiSettings().setRotateGesturesEnabled(false);
        baiduMap.getUiSettings().setOverlookingGesturesEnabled(false);
        baiduMap.setOnMapStatusChangeListener(onMapStatusChangeListener);
        maxZoomLevel = baiduMap.getMaxZoomLevel();
        minZoomLevel = baiduMap.getMinZoomLevel();
        controlZoomShow();
    }

    BaiduMap.OnMapStatusChangeListener onMapStatusChangeListener = new BaiduMap.OnMapStatusChangeListener() {
        @Override
        public void onMapStatusChangeStart(MapStatus arg0) {
        }

        @Override
        public void onMapStatusChangeFinish(MapStatus arg0) {
        }

        @Override
        public void onMapStatusChange(MapStatus arg0) {
            controlZoomShow();
        }
    };

    /**
     * Turns off zoom-in at or above the map's maximum level and zoom-out at or below its minimum;
     * each button is otherwise on.
     */
    private void controlZoomShow() {
        float zoom = baiduMap.getMapStatus().zoom;
        if (zoom >= maxZoomLevel) {
            btnUp.setEnabled(false);
        } else {
            btnUp.setEnabled(true);
        }
        if (zoom <= minZoomLevel) {
            btnDown.setEnabled(false);
        } else {
            btnDown.setEnabled(true);
        }
    }

    private void setOverlayBitmap() {
        // Sizes come from screen width. With a 1080 px screen, width = (int)(50.625 + 0.5) = 51
        // and height = 63; the begin and end icons are larger, with Width = (int)(69.87) = 69 and
        // Height = (int)(93.15) = 93.
        int width = (int) (PixelHelper.getScreenWidth() * 0.046875f + 0.5f);
        int height = (int) (1.25f * width);
        int Width = (int) (1.37f * width);
        int Height = (int) (1.35f * Width);

        busLocBitmap = BitmapDescriptorFactory.fromBitmap(BitmapHelper
                .getBitmap(outsideAty.getResources(), R.mipmap.map_bus, width, height));
        beginBitmap = BitmapDescriptorFactory.fromBitmap(BitmapHelper
                .getBitmap(outsideAty.getResources(), R.mipmap.map_begin, Width, Height));
        endBitmap = BitmapDescriptorFactory.fromBitmap(BitmapHelper
                .getBitmap(outsideAty.getResources(), R.mipmap.map_over, Width, Height));
        stationBitmap = BitmapDescriptorFactory.fromBitmap(BitmapHelper
                .getBitmap(outsideAty.getResources(), R.mipmap.map_station, width, height));
        // The hidden-station icon is loaded at its resource size, without scaling.
        stationBitmapHide = BitmapDescriptorFactory
                .fromResource(R.mipmap.map_station_hide);
    }

    /**
     * Positions that arrive after the poller has stopped, or after the bitmaps were released, are
     * ignored. The server gives y as latitude and x as longitude.
     */
    private void setBusLocation(String jsonObj) {
        if (m_hGetLocThread != null && busLocBitmap != null) {
            try {
                JSONObject json = new JSONObject(jsonObj);
                LatLng llA = new LatLng(json.getDouble("y"), json.getDouble("x"));
                // The bus marker is created on the first fix and only moved after that, so there
                // is only one bus marker on the map.
                if (markerBusLocation == null) {
                    OverlayOptions ooA = new MarkerOptions().position(llA).icon(busLocBitmap).zIndex(9)
                            .draggable(true);
                    markerBusLocation = (Marker) baiduMap.addOverlay(ooA);
                } else {
                    markerBusLocation.setPosition(llA);
                }
                long serTime = json.getLong("t");
                // The server time t is in seconds, so it is scaled to milliseconds. For example,
                // with now at 1,700,000,065,000 ms and t = 1,700,000,000, the offset is 65,000 ms.
                long offset = System.currentTimeMillis() - 1000 * serTime;
                String offtime = CommonUtils.convertMillisecondsToTime(offset);
                updateTime.setText("最近更新"+offtime+"前，请安排好您的出行时间.");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Only queues the marker in overlayList; setData adds the whole list to the map later, so
     * overlayList must already exist.
     */
    private void setBeginLocation(double Latitude, double Longitude) {
        if (beginBitmap != null) {
            LatLng llA = new LatLng(Latitude, Longitude);
            OverlayOptions ooA = new MarkerOptions().position(llA).icon(beginBitmap).zIndex(9)
                    .draggable(true);
            overlayList.add(ooA);
        }
    }

    private void setEndLocation(double Latitude, double Longitude) {
        if (endBitmap != null) {
            LatLng llA = new LatLng(Latitude, Longitude);
            OverlayOptions ooA = new MarkerOptions().position(llA).icon(endBitmap).zIndex(9)
                    .draggable(true);
            overlayList.add(ooA);
        }
    }

    /**
     * Adds one visible station marker per stored intermediate stop to the pending overlay list.
     */
    private void setStation() {
        if (stationData != null && stationBitmap != null) {
            for (int i = 0; i < stationData.size(); i++) {
                LatLng loc = stationData.get(i);
                OverlayOptions overLay = new MarkerOptions().position(loc).icon(stationBitmap).zIndex(9).draggable(true);
                overlayList.add(overLay);
            }
        }
    }

    /**
     * Draws one semi-transparent blue polyline, 10 px wide, through every route point; nothing is
     * drawn when there are no points.
     */
    private void drawRouteLine() {
        if (locData != null && locData.size() > 0) {
            OverlayOptions ooPolyline = new PolylineOptions().width(10).color(0xAA4780CD).points(
                    locData);
            baiduMap.addOverlay(ooPolyline);
        }
    }

    /**
     * getString throws if a key is missing, so every field after the missing key is left unset.
     * For example, a missing "imei" also leaves the contact text and the title unset.
     */
    public void setContactInfo(String json){
        try {
            JSONObject jsonObj = new JSONObject(json);
            strContactName = jsonObj.getString("name");
            strContactTel = jsonObj.getString("phone");
            strContactEmail = jsonObj.getString("email");
            id = jsonObj.getString("id");
            imei = jsonObj.getString("imei");
            contactName.setText("请联系班车长："+strContactName);
            title = jsonObj.getString("title");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses an array of points with y, x and stop_f. For 120 points, index 0 becomes the begin
     * marker, index 119 the end marker, and stops come only from indexes 1 to 118. Indexes 0, 50
     * and 100 also get a hidden-style marker. With an empty array, begin and end stay at 0.0, 0.0.
     */
    public void setData(String dataResource) {
        double belat=0.0;
        double belng=0.0;
        double endlat=0.0;
        double endlng=0.0;
        try {
            overlayList = new ArrayList<OverlayOptions>();
            JSONArray jsonArr = new JSONArray(dataResource);
            for (int index = 0; index < jsonArr.length(); index++) {
                JSONObject jsonEach = (JSONObject) jsonArr.get(index);
                double Latitude = jsonEach.getDouble("y");
                double Longitude = jsonEach.getDouble("x");
                LatLng element = new LatLng(Latitude, Longitude);
                int type = jsonEach.getInt("stop_f");
                if (index == 0) {
                    belat = Latitude;
                    belng = Longitude;
                }
                if (index == jsonArr.length() - 1) {
                    endlat = Latitude;
                    endlng = Longitude;
                }
                if (type == 1&&index != 0 && index != jsonArr.length() - 1) {
                    stationData.add(element);
                }
                if (index % 50 == 0) {
                    LatLng llA = new LatLng(Latitude, Longitude);
                    OverlayOptions ooA = new MarkerOptions().position(llA).icon(stationBitmapHide).zIndex(9)
                            .draggable(true);
                    overlayList.add(ooA);
                }
                locData.add(element);
            }
            // The markers are queued first and then added in one addOverlays call; the polyline is
            // added separately just before that.
            setStation();
            setBeginLocation(belat, belng);
            setEndLocation(endlat, endlng);
            drawRouteLine();
            baiduMap.addOverlays(overlayList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void GetData() {
        // TreeMap keeps the request parameters sorted by key.
        TreeMap<String, String> map = new TreeMap<String, String>();
        map.put("username", VDunController
                .getEmail(MerpApplication.getContext()));
        map.put("id", id);
        new VDunNetController(MerpApplication.getContext()).sendRequest(
                "merp/get_bus", map,
                new VDunNetController.Callback() {
                    @Override
                    public void call(String data) {
                        // Network callbacks only post messages, so parsing and map changes happen
                        // on the handler's thread.
                        mHandler.obtainMessage(GET_DATA_SUCCESS, data).sendToTarget();
                    }

                    @Override
                    public void callFailed(int nStatus, String msg) {
                        mHandler.obtainMessage(GET_DATA_FAIL, null).sendToTarget();
                    }

                    @Override
                    public void calFinally() {
                    }
                }
        );
    }

    private getBusLocationThread m_hGetLocThread = null;

    /**
     * Starts a poller only if none is running, so repeated route successes do not create more than
     * one thread.
     */
    public void startGetLocThread() {
        if (m_hGetLocThread == null) {
            m_hGetLocThread = new getBusLocationThread();
            m_hGetLocThread.start();
        }
    }

    /**
     * Interrupts the poller and then waits on the calling thread, checking every 10 ms, until the
     * thread has ended. Only then is the field cleared, so setBusLocation stops accepting
     * positions after this.
     */
    public void stopGetLocThread() {
        if (m_hGetLocThread != null) {
            m_hGetLocThread.interrupt();
            while (Thread.State.TERMINATED != m_hGetLocThread.getState()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            m_hGetLocThread = null;
        }
    }

    /**
     * Sends one position request every 5000 ms. An interrupt during the sleep throws and ends the
     * loop; an interrupt during the request sets the flag that the loop condition checks.
     */
    public class getBusLocationThread extends Thread {
        @Override
        public void run() {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    RequestParams params = new RequestParams();
                    params.put("imei", imei);
                    HttpController.sendMerpProxyRequest("http://career.example/ruzhi_caiji/index.php/bus/get_bus_position_ajax", params, callback, false);
                    Thread.sleep(5000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the Looper of the thread that builds the fragment; all UI and map changes from the
     * network results go through here.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {

            switch (message.what) {
                case GET_DATA_SUCCESS:
                    // If the bitmaps were already released in onDestroy, the route is neither
                    // drawn nor polled.
                    if (busLocBitmap == null) {
                        break;
                    }
                    String dataInfo = (String) message.obj;
                    setData(dataInfo);
                    startGetLocThread();
                    break;
                case GET_DATA_FAIL:
                    ToastUtils.show(outsideAty,"线路获取失败");
                    break;
                case GET_BUS_LOCATION_SUCCESS:
                    String dataInfo1 = (String)message.obj;
                    setBusLocation(dataInfo1);
                    break;
                case GET_BUS_LOCATION_FAIL :

                    break;
            }

            return true;
        }
    });

    HttpController.Callback callback = new HttpController.Callback() {

        @Override
        public void callFailed() {

        }

        @Override
        public void callError(String code, String msg) {

        }

        @Override
        public void call(JSONObject data) {
            String info = data.toString();
            mHandler.obtainMessage(GET_BUS_LOCATION_SUCCESS, info).sendToTarget();
        }

        @Override
        public void callFinally() {

        }

        @Override
        public void getProgress(long bytesWritten, long totalSize) {

        }
    };

}
