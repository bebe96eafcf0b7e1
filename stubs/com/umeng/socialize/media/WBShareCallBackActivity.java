// Stand-in for the Umeng Weibo share callback screen (com.umeng.socialize.media.WBShareCallBackActivity):
// the share service is not rebuilt; a plain Activity.
package com.umeng.socialize.media;

import android.app.Activity;

public class WBShareCallBackActivity extends Activity {
}
