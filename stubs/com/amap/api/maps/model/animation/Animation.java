// Stand-in for AMap's marker animation: only its settings are kept; nothing is animated.
package com.amap.api.maps.model.animation;

import android.view.animation.Interpolator;

public abstract class Animation {
	public Interpolator interpolator;
	public long duration;

	public void setInterpolator(Interpolator interpolator) {
		this.interpolator = interpolator;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}
}
