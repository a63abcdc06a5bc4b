// Stand-in for the particle effects library (not served here): a small working replacement that
// sends copies of a drawable out from a view's centre over the activity's content.
package com.plattysoft.leonids;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Random;

public class ParticleSystem {
    private final Activity _activity;
    private final int _maxParticles;
    private final int _drawableResId;
    private final long _timeToLive;
    private final Random _random = new Random();
    private float _speedMin;
    private float _speedMax;

    public ParticleSystem(Activity activity, int maxParticles, int drawableResId, long timeToLive) {
        _activity = activity;
        _maxParticles = maxParticles;
        _drawableResId = drawableResId;
        _timeToLive = timeToLive;
    }

    /**
     * Speeds in pixels per millisecond.
     */
    public ParticleSystem setSpeedRange(float speedMin, float speedMax) {
        _speedMin = speedMin;
        _speedMax = speedMax;
        return this;
    }

    /**
     * Puts up to maxParticles images at the emitter's centre and sends each off in a random
     * direction at a random speed in the range; each is removed after timeToLive.
     */
    public void oneShot(View emitter, int numParticles) {
        final ViewGroup content = (ViewGroup) _activity.findViewById(android.R.id.content);
        int[] emitterLocation = new int[2];
        int[] contentLocation = new int[2];
        emitter.getLocationInWindow(emitterLocation);
        content.getLocationInWindow(contentLocation);
        float x = emitterLocation[0] - contentLocation[0] + emitter.getWidth() / 2f;
        float y = emitterLocation[1] - contentLocation[1] + emitter.getHeight() / 2f;

        for (int i = 0; i < Math.min(numParticles, _maxParticles); i++) {
            final ImageView particle = new ImageView(_activity);
            particle.setImageResource(_drawableResId);
            content.addView(particle, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            particle.setX(x);
            particle.setY(y);

            double angle = _random.nextDouble() * 2 * Math.PI;
            float distance = (_speedMin + _random.nextFloat() * (_speedMax - _speedMin)) * _timeToLive;
            particle.animate()
                    .translationXBy((float) (Math.cos(angle) * distance))
                    .translationYBy((float) (Math.sin(angle) * distance))
                    .alpha(0)
                    .setDuration(_timeToLive)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            content.removeView(particle);
                        }
                    });
        }
    }
}
