/*
 * Carries an int key and a String through a Parcel. writeToParcel writes the key and then the
 * data, and readFromParcel, which CREATOR uses through the Parcel constructor, reads them back in
 * that same order. The two orders must stay matched, or the fields are read incorrectly.
 */
package com.jalvetor.framework.service;

import android.os.Parcel;
import android.os.Parcelable;

public class MessengerParcelable implements Parcelable {
    private int    _key  = 0;
    /**
     * Defaults to "" but can become null after reading a Parcel whose string was written as null.
     */
    private String _data = "";
    
    public MessengerParcelable() {
    	super();
	}
    
    public MessengerParcelable(int id, String val) {
        this._key  = id;
        this._data = val;
    }
    
    public MessengerParcelable(Parcel source) {
        super();
        this.readFromParcel(source);
    }
    
    public int get_key() {
    	return _key;
    }

    public void set_key(int _key) {
    	this._key = _key;
    }
    
    public String get_data() {
        return _data;
    }
    
    public void set_data(String data) {
		_data = data;
	}
    
    @Override
    public int describeContents() {
        // Returning 0 declares that the parcel holds no file descriptors.
        return 0; // return 0 in most cases, if you did not have a special reason
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	dest.writeInt(_key);
        dest.writeString(this._data);
    }

    public void readFromParcel(Parcel source) {
    	this._key = source.readInt();
        this._data = source.readString();
    }

    /**
     * The system uses this creator to rebuild instances and typed arrays when it unparcels them.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public MessengerParcelable createFromParcel(Parcel source) {
            return new MessengerParcelable(source);
        }

        @Override
        public MessengerParcelable[] newArray(int size) {
            return new MessengerParcelable[size];
        }
    };
}
