/*
 * Declares the Weibo share callback activity, with all behaviour inherited from Umeng's
 * WBShareCallBackActivity.
 */
package com.lorrolia.sushenBike.share;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity {
}
