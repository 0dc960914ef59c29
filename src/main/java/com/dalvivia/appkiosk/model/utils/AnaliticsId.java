package com.dalvivia.appkiosk.model.utils;

/**
 * Хранит в себе ключ для доступа к Google аналитики.
 * Class that holds an id for accessing Google Analytics
 */
final class AnaliticsId {

    /**
     * Tracking id passed to newTracker in Analytics.initialize.
     */
    static final String GOOGLE_ANALYTICS_ID = "UA-00000000-0";


    private AnaliticsId(){
    }
}
