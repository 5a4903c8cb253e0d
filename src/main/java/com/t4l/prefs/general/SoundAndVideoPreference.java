/*
 * Builds a sound or sound-and-video preference page whose options depend on the constructor flags
 * and the running platform. createOptions assembles the option list. Each constructor passes that
 * list to BasicPreference with a title key and a group chosen from the same flags. The title and
 * group follow the flags even when the platform filters a video option out of the list.
 */
package com.t4l.prefs.general;

import com.t4l.OSTricks;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.options.PreferenceOption;
import com.t4l.prefs.options.PresentationVideoFormatOption;
import com.t4l.prefs.options.SoundForNewImageOption;
import com.t4l.prefs.options.SoundRecordingOption;
import com.t4l.prefs.options.VideoConversionOption;

import java.util.ArrayList;
import java.util.List;

public class SoundAndVideoPreference extends BasicPreference
{
    private static final String AUDIO_VIDEO_TITLE = "prefsAudioVideoName";
    private static final String AUDIO_TITLE = "prefsAudioName";

    /**
     * Options are added in a fixed order: the new-image sound option if requested, then sound
     * recording (always added), then presentation video format (Windows only), then video
     * conversion (Mac only). Example: (false, true, true) on Windows yields sound recording plus
     * presentation format.
     */
    private static PreferenceOption[] createOptions(boolean includePixieOptions, boolean includeVideoPresentation,
                                                    boolean includeVideoCompression)
    {
        List<PreferenceOption> optionList = new ArrayList<PreferenceOption>();
        if(includePixieOptions)
            optionList.add(new SoundForNewImageOption());
        optionList.add(new SoundRecordingOption());
        if(OSTricks.usingWindows && includeVideoPresentation)
            optionList.add(new PresentationVideoFormatOption());

        if(OSTricks.usingMac && includeVideoCompression)
            optionList.add(new VideoConversionOption());

        return optionList.toArray(new PreferenceOption[optionList.size()]);
    }

    public SoundAndVideoPreference(boolean includePixieOptions, boolean includeVideo)
    {
        
        // Passes false for compression, so this constructor never adds the video conversion
        // option, even on Mac.
        super(   includeVideo ? AUDIO_VIDEO_TITLE : AUDIO_TITLE, 
        		createOptions(includePixieOptions, includeVideo,false),
                includeVideo ? PreferenceGroup.SOUND_AND_VIDEO_GROUP : PreferenceGroup.SOUND_GROUP);
    }

    public SoundAndVideoPreference(boolean includePixieOptions, boolean includeVideoPresentationOption, boolean includeVideoCompressionOption)
    {
        super( (!includeVideoPresentationOption && !includeVideoCompressionOption) ? AUDIO_TITLE : AUDIO_VIDEO_TITLE,
            createOptions(includePixieOptions, includeVideoPresentationOption, includeVideoCompressionOption),
            (!includeVideoPresentationOption && !includeVideoCompressionOption) ? PreferenceGroup.SOUND_GROUP : PreferenceGroup.SOUND_AND_VIDEO_GROUP);

    }
}
