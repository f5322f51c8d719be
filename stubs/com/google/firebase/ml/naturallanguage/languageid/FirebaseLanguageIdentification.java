// Stand-in for Firebase ML Kit language identification (firebase-ml-natural-language, not served here). It hands
// the text to the served Optimaize language detector on a background thread; "und" means undetermined.
package com.google.firebase.ml.naturallanguage.languageid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.common.base.Optional;
import com.optimaize.langdetect.LanguageDetector;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.i18n.LdLocale;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfileReader;
import com.optimaize.langdetect.text.CommonTextObjectFactories;

/**
 * Each call starts its own thread, and the synchronized detect runs calls one at a time; the first
 * call builds the detector from all built-in profiles.
 */
public class FirebaseLanguageIdentification {

    private LanguageDetector detector;

    public Task<String> identifyLanguage(final String text) {
        final TaskCompletionSource<String> result = new TaskCompletionSource<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    result.setResult(detect(text));
                } catch (Exception e) {
                    result.setException(e);
                }
            }
        }).start();
        return result.getTask();
    }

    private synchronized String detect(String text) throws java.io.IOException {
        if (detector == null) {
            detector = LanguageDetectorBuilder.create(NgramExtractors.standard())
                    .withProfiles(new LanguageProfileReader().readAllBuiltIn()).build();
        }
        Optional<LdLocale> language = detector.detect(CommonTextObjectFactories.forDetectingOnLargeText().forText(text));
        return language.isPresent() ? language.get().getLanguage() : "und";
    }
}
