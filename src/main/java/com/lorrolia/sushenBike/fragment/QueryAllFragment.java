/*
 * Shows the user's whole riding history in a simple list. onCreateView wires the list to totalist
 * and immediately sends a signed GET for page 1 with up to ItemNumMAX rows. The callback either
 * rebuilds totalist from a JSON array and refreshes the adapter, or writes a server message or
 * empty-state text into tvTip. The adapter and the callback share totalist, so the list is changed
 * in place and never replaced.
 */
package com.lorrolia.sushenBike.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrolia.sushenBike.R;
import com.lorrolia.sushenBike.url.HttpURL;
import com.lorrolia.sushenBike.utils.AppComm;
import com.lorrolia.sushenBike.utils.MyMD5;
import com.lorrolia.sushenBike.utils.PreferenceUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 全部骑行记录
 */
public class QueryAllFragment extends Fragment {
	private ListView lvAll;
	private TextView tvTip;
	/**
	 * Backing list handed to the adapter at creation. onSuccess clears and refills this same
	 * object, so the adapter shows new rows after notifyDataSetChanged.
	 */
	private List<String> totalist = new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_query_all, container, false);
		lvAll = (ListView) v.findViewById(R.id.lv_query_all);
		tvTip = (TextView) v.findViewById(R.id.tv_query_all_tip);
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, totalist);
		lvAll.setAdapter(adapter);
		// The request starts only after the adapter is set, so a reply can fill the list whenever
		// the callback runs.
		getData();
		return v;
	}

	// 查询全部骑行记录（签名方式同 NearByActivity.getData）
	private void getData() {
		// Stored userTel value, or an empty string if none is stored.
		String userTel = PreferenceUtil.getInstance(getActivity()).getUserTel("");
		String url = HttpURL.URL_QUERYCYCLING + "?querytype=" + AppComm.queryTypeAll
				+ "&userid=" + userTel + "&rows=" + AppComm.ItemNumMAX + "&page=1";
		// Unix time in seconds. This one value goes into both the signed map and the ts header,
		// and the two must match.
		String differentTime = String.valueOf(System.currentTimeMillis() / 1000);
		// The signed set is the query parameters plus ts and uid. The uid value 110 must equal the
		// uid header added below.
		Map<String, String> map = new HashMap<String, String>();
		map.put("querytype", AppComm.queryTypeAll);
		map.put("userid", userTel);
		map.put("ts", differentTime);
		map.put("uid", "110");
		map.put("rows", AppComm.ItemNumMAX);
		map.put("page", "1");
		List<Map.Entry<String, String>> mapList = new ArrayList<Map.Entry<String, String>>(map.entrySet());
		// Sorting gives a fixed key order: page, querytype, rows, ts, uid, userid. "uid" sorts
		// before "userid" because 'i' precedes 's'.
		Collections.sort(mapList, new Comparator<Map.Entry<String, String>>() {
			@Override
			public int compare(Map.Entry<String, String> mapping1, Map.Entry<String, String> mapping2) {
				return mapping1.getKey().compareTo(mapping2.getKey()); // 按字典升序排列
			}
		});
		// Produces "page=1&querytype=0&rows=1000&ts=<ts>&uid=110&userid=<tel>&". Values are not
		// URL-encoded, either here or in the URL above.
		String mapAll = "";
		for (Map.Entry<String, String> mapping : mapList) {
			mapAll = mapAll + mapping.getKey() + "=" + mapping.getValue() + "&";
		}
		// The trailing '&' is cut off before AppComm.Key is appended and the whole string is
		// hashed into the 32-hex-digit sign header. The map always holds six entries, so the
		// string is never empty and the cut is always valid.
		String sign32 = MyMD5.md5(mapAll.substring(0, mapAll.length() - 1) + AppComm.Key);
		RequestParams params = new RequestParams();
		params.addHeader("sign", sign32);
		params.addHeader("ts", differentTime);
		params.addHeader("uid", "110");
		HttpUtils mUtils = new HttpUtils();
		// A cache expiry of 0 makes every call reach the server instead of reusing an earlier
		// reply.
		mUtils.configCurrentHttpCacheExpiry(0);
		mUtils.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException arg0, String arg1) {
				Toast.makeText(getActivity(), "请求失败,请检查网络！", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				// Once the fragment has no activity, the reply is dropped without touching the
				// list or the tip.
				if (arg0.result == null || getActivity() == null) {
					return;
				}
				try {
					// A reply containing "rownum" is treated as a JSON array of ride records.
					if (arg0.result.contains("rownum")) {
						JSONArray mArray = new JSONArray(arg0.result);
						totalist.clear();
						// Each record becomes one five-line entry. optString yields "" for a
						// missing field, and replacing T turns yyyy-MM-ddTHH:mm:ss into yyyy-MM-dd
						// HH:mm:ss.
						for (int i = 0; i < mArray.length(); i++) {
							JSONObject mObject = mArray.getJSONObject(i);
							totalist.add("单车编号 " + mObject.optString("equipmentname") + " (" + mObject.optString("deviceno") + ")"
									+ "\n开始 " + mObject.optString("startpointtime").replace("T", " ")
									+ "\n结束 " + mObject.optString("endpointtime").replace("T", " ")
									+ "\n终点 " + mObject.optString("endpoint")
									+ "\n金额 " + mObject.optString("payamount") + "元");
						}
						// Clearing tvTip removes any earlier error once records arrive.
						adapter.notifyDataSetChanged();
						tvTip.setText("");
					} else if (arg0.result.contains("\\")) { // 签名被拒绝时返回转义的JSON字符串
						// Removes every backslash, then drops the first and last characters (the
						// outer quotes) before parsing. For example, "{\"Message\":\"x\"}" becomes
						// {"Message":"x"}.
						String endResult = arg0.result.replace("\\", "");
						JSONObject eObject = new JSONObject(endResult.substring(1, endResult.length() - 1));
						tvTip.setText(eObject.optString("Message") + "请检查手机是否为当前时间并重试！");
					} else {
						// For any other reply, a JSON object shows its Message. Any other text,
						// including an empty array "[]", shows 暂无骑行记录 (no riding records).
						tvTip.setText(arg0.result.startsWith("{") ? new JSONObject(arg0.result).optString("Message") : "暂无骑行记录");
					}
				} catch (JSONException e) {
					// Parse failures are only printed to the log, and tvTip is not updated for
					// them.
					e.printStackTrace();
				}
			}
		});
	}
}
