/*
 * Parcelable copy of a Paho MqttMessage, so messages can travel in Intents or Bundles; the Parcel
 * constructor reads fields in exactly the order writeToParcel writes them.
 */
package io.evnetra.sdk.internal.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public class EMQMessage extends MqttMessage implements Parcelable{

    public EMQMessage(MqttMessage mqttMessage){
        super(mqttMessage.getPayload());
        setQos(mqttMessage.getQos());
        setRetained(mqttMessage.isRetained());
        setDuplicate(mqttMessage.isDuplicate());
        setId(mqttMessage.getId());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is payload, QoS, retained byte, duplicate byte, the same two flags as a boolean
        // array, then id; any change here needs the same change in the Parcel constructor.
        dest.writeByteArray(getPayload());
        dest.writeInt(getQos());
        dest.writeByte(isRetained()?(byte)1:(byte)0);
        dest.writeByte(isDuplicate()?(byte)1:(byte)0);
        dest.writeBooleanArray(new boolean[]{isRetained(), isDuplicate()});
        dest.writeInt(getId());
    }

    public static final Creator<EMQMessage> CREATOR = new Creator<EMQMessage>() {
        @Override
        public EMQMessage createFromParcel(Parcel in) {
            return new EMQMessage(in);
        }

        @Override
        public EMQMessage[] newArray(int size) {
            return new EMQMessage[size];
        }
    };

    protected EMQMessage(Parcel in) {
        super(in.createByteArray());
        // Each read must mirror a write above, or every later field is read from the wrong
        // position.
        setQos(in.readInt());
        setRetained(in.readByte() != 0);
        setDuplicate(in.readByte() != 0);
        // Skip the flags array, already read as bytes above
        in.createBooleanArray();
        setId(in.readInt());
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
