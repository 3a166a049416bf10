/*
 * An event message with a type string and optional data. isType compares with equals, so type must
 * be non-null.
 */
package com.talneza.peiyinbao.data;

public class EventData {

    public String type;
    public String data;

    public static final String EVENT_ADD_AUDIO_SUCCESS = "event_add_audio_success";

    public EventData(String _type) {
        type = _type;
    }

    public EventData(String _type,String _data) {
        type = _type;
        data =_data;
    }
    

    public boolean isType(String _type){
        return type.equals(_type);
    }
}
