// Stand-in for Firebase ML Kit natural language (firebase-ml-natural-language, not served here): the entry point
// to language identification, with the members the app calls.
package com.google.firebase.ml.naturallanguage;

import com.google.firebase.ml.naturallanguage.languageid.FirebaseLanguageIdentification;

public class FirebaseNaturalLanguage {

    private static final FirebaseNaturalLanguage INSTANCE = new FirebaseNaturalLanguage();
    private final FirebaseLanguageIdentification languageIdentification = new FirebaseLanguageIdentification();

    public static FirebaseNaturalLanguage getInstance() {
        return INSTANCE;
    }

    public FirebaseLanguageIdentification getLanguageIdentification() {
        return languageIdentification;
    }
}
