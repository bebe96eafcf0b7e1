// Stand-in for the AndBase base activity (com.ab.activity.AbActivity): a support-v4 FragmentActivity.
package com.ab.activity;

import android.support.v4.app.FragmentActivity;

public class AbActivity extends FragmentActivity {
}
