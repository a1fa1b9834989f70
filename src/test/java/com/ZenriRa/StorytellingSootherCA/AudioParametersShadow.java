package com.ZenriRa.StorytellingSootherCA;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * Robolectric's AudioManager refuses parameters without a closing ';', which Android takes
 * ("noise_suppression=auto" in CoronaApplication.onCreate): this shadow adds it.
 */
@Implements(AudioManager.class)
public class AudioParametersShadow extends ShadowAudioManager {
    @Implementation
    @Override
    protected void setParameters(String keyValuePairs) {
        super.setParameters(keyValuePairs.endsWith(";") ? keyValuePairs : keyValuePairs + ";");
    }
}
