/*
 * Lets a logged-in user report faults on the bike whose device number arrives in the starting
 * Intent. Tapping a fault icon switches it between two drawables and sets or clears a matching
 * label string. The user can pick or take a photo, which goes through a crop activity, is shown on
 * screen and is saved to a file. Submitting joins the active labels into a title and posts it with
 * the free text, device number, user id and optional photo as a multipart form. On a response
 * containing the success marker it asks the server to end the current ride, resets the form and
 * closes the screen.
 */
package com.lorrolia.sushenBike.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrolia.sushenBike.MyApplication;
import com.lorrolia.sushenBike.R;
import com.lorrolia.sushenBike.url.HttpURL;
import com.lorrolia.sushenBike.utils.CommonUtil;
import com.lorrolia.sushenBike.utils.PreferenceUtil;
import com.lorrolia.sushenBike.utils.Toast;
import com.lorrolia.sushenBike.utils.Utils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class GetBikeFaultActivity extends BaseActivity implements View.OnClickListener {
	/** 调用相机时传递的值 */
	protected static final int TAKE_PICTURE = 1;
	/** 调用相册时传递的值 */
	protected static final int CHOOSE_PICTURE = 0;
	private TextView tvCommint;
	private ImageView imgBack,imgBikePhoto,imgBell,imgTyre,imgPrivate,imgPedal,imgTwoCode,imgGetOutOgLine,imgBrake,imgLock,
			imgOtherProblem;
	/** 拍照或待裁剪图片的Uri */
	protected static Uri tempUri;
	/**
	 * Request code handled in onActivityResult, where a returned Intent carrying extras is read as
	 * a scan result and any other Intent is treated as an image to crop.
	 */
	private static final int SHOW_BIKE_NO = 3;
	/**
	 * userTel comes from preferences in onCreate and serves as UserId and as the userid in the
	 * end-ride URL; when it is null or empty, commint sends the user to LoginActivity.
	 * bikeFaultPZH comes from the "bikeFaultPZH" extra, and submission is refused while it is null
	 * or empty.
	 */
	private String userTel,bikeFaultPZH;
	private EditText edContent;
	/**
	 * Each flag records whether one fault icon is selected: 1 bell, 2 tyre, 3 private lock, 4
	 * pedal, 5 two-code, 6 get-out-of-line, 7 brake, 8 lock, 9 other.
	 */
	private boolean flag1 = false, flag2 = false, flag3 = false, flag4 = false, flag5 = false, flag6 = false,flag7 = false, flag8 = false, flag9 = false;
	// 剪切图片
	private static final int CROP_SMALL_PICTURE = 2;
	/**
	 * Each label holds its fault text only while the matching flag is true and is empty otherwise,
	 * so concatenating all of them in commint yields just the selected faults; allStr empty means
	 * none chosen.
	 */
	private String bellStr = "",tyreStr = "",privateStr = "",otherStr = "",pedalStr = "",twocodeStr = "",
			getoutoflineStr = "",brakeStr = "",lockStr = "",allStr = "";
	private String edContentStr;
	private String feetbackUpURL = HttpURL.URL_UPBACK;
	private File imgUP;
	/**
	 * Stays empty until setImageToView saves a cropped photo; while it is empty, commint sends an
	 * empty string as the "file" field instead of a File.
	 */
	private String imagePath = "";
	/**
	 * Rebuilt from scratch on every submit, so no values carry over from an earlier attempt.
	 */
	RequestParams params;
	private String edPZHStr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_bike_fault);
		userTel = PreferenceUtil.getInstance(this).getUserTel("");
		// Null when the starting Intent lacks the extra; commint then shows the "choose faults and
		// device number" message instead of posting.
		bikeFaultPZH = getIntent().getStringExtra("bikeFaultPZH");
		LogUtils.i("yujie" + bikeFaultPZH);
		initView();
	}

	private void initView() {
		edContent = (EditText) findViewById(R.id.ed_content_gool_getbikefault);
		tvCommint = (TextView)findViewById(R.id.tv_commint_gool_getbikefault);
		imgBack = (ImageView) findViewById(R.id.image_back_getbikefault);
		imgBikePhoto = (ImageView) findViewById(R.id.img_photo_bikeimg_getbikefault);
		imgBell = (ImageView) findViewById(R.id.img_bell_bad_gool_getbikefault);
		imgTyre = (ImageView) findViewById(R.id.img_badtyre_gool_getbikefault);
		imgPrivate = (ImageView) findViewById(R.id.img_privatelock_gool_getbikefault);
		imgPedal = (ImageView) findViewById(R.id.img_badpedal_gool_getbikefault);
		imgTwoCode = (ImageView) findViewById(R.id.img_twocedebad_gool_getbikefault);
		imgGetOutOgLine = (ImageView) findViewById(R.id.img_getoutofline_gool_getbikefault);
		imgBrake = (ImageView) findViewById(R.id.img_brakebad_gool_getbikefault);
		imgLock = (ImageView) findViewById(R.id.img_badlock_gool_getbikefault);
		imgOtherProblem = (ImageView) findViewById(R.id.img_otherproblem_gool_getbikefault);
		imgOtherProblem.setOnClickListener(this);
		tvCommint.setOnClickListener(this);
		imgBack.setOnClickListener(this);
		imgBikePhoto.setOnClickListener(this);
		imgBell.setOnClickListener(this);
		imgTyre.setOnClickListener(this);
		imgPrivate.setOnClickListener(this);
		imgPedal.setOnClickListener(this);
		imgTwoCode.setOnClickListener(this);
		imgGetOutOgLine.setOnClickListener(this);
		imgBrake.setOnClickListener(this);
		imgLock.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_back_getbikefault:
			finish();
			break;
		case R.id.img_bell_bad_gool_getbikefault:
			// Every fault case follows the same toggle: the first tap shows the _n drawable, sets
			// the label and flips the flag to true; a second tap restores the _f drawable, clears
			// the label and sets the flag back to false.
			if (flag1 == false) {
				imgBell.setImageDrawable(this.getResources().getDrawable(R.drawable.bell_n));
				bellStr = "车铃损坏";
				flag1 = true;
			} else {
				imgBell.setImageDrawable(this.getResources().getDrawable(R.drawable.bell_f));
				bellStr = "";
				flag1 = false;
			}
			break;
		case R.id.img_privatelock_gool_getbikefault:
			if (flag3 == false) {
				imgPrivate.setImageDrawable(this.getResources().getDrawable(R.drawable.privatelock_n));
				privateStr = "私锁私用";
				flag3 = true;
			} else {
				imgPrivate.setImageDrawable(this.getResources().getDrawable(R.drawable.privatelock_f));
				privateStr = "";
				flag3 = false;
			}
			break;
		case R.id.img_twocedebad_gool_getbikefault:
			if (flag5 == false) {
				imgTwoCode.setImageDrawable(this.getResources().getDrawable(R.drawable.twocedebad_n));
				twocodeStr = "二维码损坏";
				flag5 = true;
			} else {
				imgTwoCode.setImageDrawable(this.getResources().getDrawable(R.drawable.twocedebad_f));
				twocodeStr = "";
				flag5 = false;
			}
			break;
		case R.id.img_brakebad_gool_getbikefault:
			if (flag7 == false) {
				imgBrake.setImageDrawable(this.getResources().getDrawable(R.drawable.brakebad_n));
				brakeStr = "刹车坏了";
				flag7 = true;
			} else {
				imgBrake.setImageDrawable(this.getResources().getDrawable(R.drawable.brakebad_f));
				brakeStr = "";
				flag7 = false;
			}
			break;
		case R.id.img_otherproblem_gool_getbikefault:
			if (flag9 == false) {
				imgOtherProblem.setImageDrawable(this.getResources().getDrawable(R.drawable.otherproblem_n));
				otherStr = "其他问题";
				flag9 = true;
			} else {
				imgOtherProblem.setImageDrawable(this.getResources().getDrawable(R.drawable.otherproblem_f));
				otherStr = "";
				flag9 = false;
			}
			break;
		case R.id.img_badtyre_gool_getbikefault:
			if (flag2 == false) {
				imgTyre.setImageDrawable(this.getResources().getDrawable(R.drawable.badtyre_n));
				tyreStr = "轮胎坏了";
				flag2 = true;
			} else {
				imgTyre.setImageDrawable(this.getResources().getDrawable(R.drawable.badtyre_f));
				tyreStr = "";
				flag2 = false;
			}
			break;
		case R.id.img_badpedal_gool_getbikefault:
			if (flag4 == false) {
				imgPedal.setImageDrawable(this.getResources().getDrawable(R.drawable.badpedal_n));
				pedalStr = "踏板损坏";
				flag4 = true;
			} else {
				imgPedal.setImageDrawable(this.getResources().getDrawable(R.drawable.badpedal_f));
				pedalStr = "";
				flag4 = false;
			}
			break;
		case R.id.img_getoutofline_gool_getbikefault:
			if (flag6 == false) {
				imgGetOutOgLine.setImageDrawable(this.getResources().getDrawable(R.drawable.getoutofline_n));
				getoutoflineStr = "违规乱停";
				flag6 = true;
			} else {
				imgGetOutOgLine.setImageDrawable(this.getResources().getDrawable(R.drawable.getoutofline_f));
				getoutoflineStr = "";
				flag6 = false;
			}
			break;
		case R.id.img_badlock_gool_getbikefault:
			if (flag8 == false) {
				imgLock.setImageDrawable(this.getResources().getDrawable(R.drawable.badlock_n));
				lockStr = "车锁损坏";
				flag8 = true;
			} else {
				imgLock.setImageDrawable(this.getResources().getDrawable(R.drawable.badlock_f));
				lockStr = "";
				flag8 = false;
			}
			break;
		case R.id.img_photo_bikeimg_getbikefault:
			showChoosePicDialog();
			break;
		case R.id.tv_commint_gool_getbikefault:
			commint();
			break;
		default:
			break;
		}
	}

	private void showChoosePicDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("选择方式");
		// The item index doubles as the request code: index 0 equals CHOOSE_PICTURE and index 1
		// equals TAKE_PICTURE, so reordering these items would require swapping the switch cases
		// below.
		String[] items = { "选择本地照片", "拍照" };
		builder.setNegativeButton("取消", null);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case CHOOSE_PICTURE: // 选择本地照片
					Intent openAlbumIntent = new Intent(Intent.ACTION_GET_CONTENT);
					openAlbumIntent.setType("image/*");
					startActivityForResult(openAlbumIntent, CHOOSE_PICTURE);
					break;
				case TAKE_PICTURE: // 拍照
					Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera writes the full image to image.jpg at the external storage root,
					// and onActivityResult reads it back through the static tempUri rather than
					// from the returned Intent.
					tempUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "image.jpg"));
					// 将拍照所得的相片保存到SD卡根目录
					openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
					startActivityForResult(openCameraIntent, TAKE_PICTURE);
					break;
				}
			}
		});
		builder.create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored. A picture moves TAKE_PICTURE or CHOOSE_PICTURE
		// → startPhotoZoom → CROP_SMALL_PICTURE → setImageToView.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case TAKE_PICTURE:
				startPhotoZoom(tempUri);
				break;
			case SHOW_BIKE_NO:
				// Tells the two kinds of result apart by comparing the Intent's toString text with
				// a fixed string: an Intent with only extras is read as a scan result under
				// "result", and anything else is treated as an image URI and sent to cropping.
				if (data.toString().equals("Intent { (has extras) }")) {
					String scanResult = data.getExtras().getString("result");
					if (scanResult != null) {
						try {
							if (scanResult.contains("m=")) {
								String[] strArr = scanResult.split("m=");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else {
					startPhotoZoom(data.getData());
				}
				break;
			case CHOOSE_PICTURE:
				// The gallery returns the chosen image as a content URI in the Intent's data.
				startPhotoZoom(data.getData());
				break;
			case CROP_SMALL_PICTURE:
				if (data != null) {
					setImageToView(data);
				}
				break;
			default:
				break;
			}
		}
	}

	protected void startPhotoZoom(Uri uri) {
		if (uri == null) {
			Log.i("tag", "The uri is not exist.");
		}
		// Overwrites the camera file URI with the source being cropped, so tempUri always refers
		// to the latest input.
		tempUri = uri;
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 是否裁剪
		intent.putExtra("crop", "true");
		// 裁剪比例和输出尺寸
		intent.putExtra("aspectX", 1);
		// A 1:1 aspect ratio with a 150x150 output, and return-data true, asks the crop activity
		// to put the result Bitmap in the "data" extra, which setImageToView reads.
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, CROP_SMALL_PICTURE);
	}

	protected void setImageToView(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			// Shows the cropped Bitmap, then saves it at the external storage root under the
			// current millisecond time as its name. imagePath keeps whatever Utils.savePhoto
			// returns, and commint uploads that path.
			Bitmap photo = (Bitmap) extras.getParcelable("data");
			imgBikePhoto.setImageBitmap(photo);
			imagePath = Utils.savePhoto(photo, Environment.getExternalStorageDirectory().getAbsolutePath(), String.valueOf(System.currentTimeMillis()));
		}
	}

	/**
	 * 提交功能
	 */
	private void commint() {
		if(userTel!=null&&!userTel.equals("")){
			edContentStr = edContent.getText().toString().trim();
			// The join order is fixed (bell, tyre, private, pedal, two-code, get-out-of-line,
			// brake, lock, other) regardless of tap order. For example, tapping brake and then
			// bell still yields bellStr followed by brakeStr.
			allStr = bellStr + tyreStr + privateStr + pedalStr + twocodeStr + getoutoflineStr + brakeStr + lockStr + otherStr;
			// At least one fault label and a device number are required; the free-text content may
			// be empty.
			if (allStr != null && !allStr.equals("")&& bikeFaultPZH!=null && !bikeFaultPZH.equals("")) {
				// The two branches differ only in the "file" field: the saved File when a photo
				// exists, otherwise an empty string.
				if (imagePath != null && !imagePath.equals("")) {
					imgUP = new File(imagePath);
					params = new RequestParams();
					params.addBodyParameter("UserId", userTel);
					params.addBodyParameter("file", imgUP);
					params.addBodyParameter("title", allStr);
					params.addBodyParameter("content", edContentStr);
					params.addBodyParameter("deviceNo", bikeFaultPZH);
				} else {
					params = new RequestParams();
					params.addBodyParameter("UserId", userTel);
					params.addBodyParameter("file", "");
					params.addBodyParameter("title", allStr);
					params.addBodyParameter("content", edContentStr);
					params.addBodyParameter("deviceNo", bikeFaultPZH);
				}
				// send returns at once, and the outcome is handled only in the callbacks below; a
				// network failure shows a retry message and leaves the form as it is.
				HttpUtils mUtils = new HttpUtils();
				mUtils.send(HttpRequest.HttpMethod.POST, feetbackUpURL, params, new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException arg0, String arg1) {
						Toast.makeText(GetBikeFaultActivity.this, "提交失败请检查网络后重试！", 1500).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> arg0) {
						// Success is decided by the response text containing the success marker;
						// the JSON "Message" field is then shown as the toast. endCycling is fired
						// first, and its own result is not awaited before the form is reset and
						// the screen finishes.
						if(!arg0.result.equals(null) && arg0.result.contains("成功")){
							try {
								endCycling();
								String mMessage = new JSONObject(arg0.result).optString("Message");
								edContent.setText("");
								imagePath = "";
								// Puts every flag and icon back to the unselected state and the
								// photo back to the take_photo placeholder.
								flag1 = flag2 = flag3 = flag4 = flag5 = flag6 = flag7 = flag8 = flag9 = false;
								imgBell.setImageDrawable(GetBikeFaultActivity.this.getResources().getDrawable(R.drawable.bell_f));
								imgOtherProblem.setImageDrawable(GetBikeFaultActivity.this.getResources().getDrawable(R.drawable.otherproblem_f));
								imgTyre.setImageDrawable(GetBikeFaultActivity.this.getResources().getDrawable(R.drawable.badtyre_f));
								imgPrivate.setImageDrawable(GetBikeFaultActivity.this.getResources().getDrawable(R.drawable.privatelock_f));
								imgPedal.setImageDrawable(GetBikeFaultActivity.this.getResources().getDrawable(R.drawable.badpedal_f));
								imgTwoCode.setImageDrawable(GetBikeFaultActivity.this.getResources().getDrawable(R.drawable.twocedebad_f));
								imgGetOutOgLine.setImageDrawable(GetBikeFaultActivity.this.getResources().getDrawable(R.drawable.getoutofline_f));
								imgBrake.setImageDrawable(GetBikeFaultActivity.this.getResources().getDrawable(R.drawable.brakebad_f));
								imgLock.setImageDrawable(GetBikeFaultActivity.this.getResources().getDrawable(R.drawable.badlock_f));
								imgBikePhoto.setImageDrawable(GetBikeFaultActivity.this.getResources().getDrawable(R.drawable.take_photo));
								Toast.makeText(GetBikeFaultActivity.this, mMessage, 1500).show();
								finish();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}else{
							try {
								// On a non-success response the server's "Message" is shown and
								// the form stays filled for another try. A body that is not JSON
								// only prints the stack trace, so the user sees nothing.
								String eMessage = new JSONObject(arg0.result).optString("Message");
								Toast.makeText(GetBikeFaultActivity.this, eMessage, 1500).show();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
			} else {
				Toast.makeText(this, "要选择故障信息和输入设备号后才可以提交", 1500).show();
			}
		}else{
			Toast.makeText(this, "您未登录，请先登录在提交！", 1500).show();
			CommonUtil.gotoActivity(this, LoginActivity.class, true);
		}
	}

	/**
	 * Sends a GET to URL_LOCK plus "/TerminateRiding" with the user id, this bike's device number,
	 * usedTime fixed at 0 and the longitude and latitude stored in MyApplication.
	 */
	private void endCycling() {
		String lockOpenOrClose = "/TerminateRiding";
		// With userTel U and device number D, the URL ends in
		// "/TerminateRiding?userid=U&deviceno=D&usedTime=0&Lon=<Longitude>&Lat=<Latitude>", built
		// by plain string concatenation.
		String unLockURL = HttpURL.URL_LOCK + lockOpenOrClose + "?userid=" + userTel + "&deviceno=" + this.bikeFaultPZH + "&usedTime=0&Lon=" + MyApplication.Longitude + "&Lat=" + MyApplication.Latitude;
		HttpUtils mUtils = new HttpUtils();
		mUtils.send(HttpRequest.HttpMethod.GET, unLockURL, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException arg0, String arg1) {
				Toast.makeText(GetBikeFaultActivity.this, "结束骑行失败,请检查网络！", 1500).show();
			}

			// The response body is ignored; only a transport failure is reported, with a toast
			// asking the user to check the network.
			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
			}
		});
	}
}
