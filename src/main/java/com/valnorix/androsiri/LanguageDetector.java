package com.valnorix.androsiri;

import com.cybozu.labs.langdetect.Detector;
import com.cybozu.labs.langdetect.DetectorFactory;
import com.cybozu.labs.langdetect.LangDetectException;

import java.io.File;

/**
 * Detects the language of a text with langdetect, from the profiles in one folder.
 */
public class LanguageDetector {

    public static void init(File profileFolder) throws LangDetectException {
        DetectorFactory.loadProfile(profileFolder);
    }

    public static String detect(String text) throws LangDetectException {
        Detector detector = DetectorFactory.create();
        detector.append(text);
        return detector.detect();
    }
}
