/*
 * Holds a findster's pet details, identifiers, sharing data, firmware and hardware fields, and
 * three maze masks. The field initialiser and the constructor give all three masks defaults, so a
 * new object has them set until they are overwritten. getBirthday shifts the stored birthday for
 * devices behind UTC so that it falls on the intended calendar day.
 */
package com.torsatia.android.findsterduo.data.remote;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class RemoteFindster {

    public Long id;
    public String uid;
    public Integer owner;
    public Integer guardian;

    public Float pet_weight;
    public Integer pet_size;

    public Integer pet_gender;
    public Integer pet_type;

    public String image_url;

    public Date pet_birthday;

    public Long pet_breed;
    public RemoteFindsterBreed findster_pet_breed;

    public String name;
    public String mac;
    public String color;

    public String serial;
    public String secret;

    public List<RemoteSharedWith> shared_with;
    public RemoteShareInfo share_info;

    public Long maze_address;

    public Long maze_domain_mask = Long.valueOf(0xffffff00L);
    public Integer maze_guardian_mask;
    public Integer maze_findster_mask;

    public String fw_version;
    public Integer battery_profile;
    public Integer hardware_model;

    public Date created_at;
    public Date updated_at;

    public RemoteFindster(){

        // 0xC0 covers the top two bits of a byte and 0x3F the bottom six, so the two default masks
        // do not overlap.
        maze_guardian_mask = Integer.valueOf(0xC0);
        maze_findster_mask = Integer.valueOf(0x3F);
    }

    public boolean hasImage(){

        // An empty string counts as no image, the same as null.
        return image_url != null && image_url.length() > 0;
    }

    /*
     * Fetch birthday date and check the timezone offset from UTC. If the offset is negative the stored
     * date falls on the day before, so set 00:00:00 and add one day.
     */
    public Date getBirthday(){

        if (pet_birthday==null)
            return null;

        Calendar calendar = Calendar.getInstance();

        calendar.setTime(pet_birthday);

        // The offset is the device zone plus DST at the birthday instant, not at the current time.
        int offsetTime = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);

        if (offsetTime < 0){

            // Builds local midnight of the day the device shows. Example: at UTC-5, a birthday
            // stored as midnight UTC of day D reads as 19:00 on day D-1, so this gives midnight of
            // D-1, and adding one day gives local midnight of D.
            DateTime dateTime = new DateTime(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)+1, //Joda months start at 1 (January), Calendar at 0
                    calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0, 0,
                    DateTimeZone.getDefault());

            dateTime = dateTime.plusDays(1);

            return dateTime.toDate();

        }else{

            // At zero or positive offsets the stored Date instance is returned as it is.
            return pet_birthday;
        }
    }

    @Override
    public String toString() {

        return "RemoteFindster - Rid:" + id + 
                ", Mac: " + mac +
                ", Serial: " + serial +
                ", Version: " + fw_version +
                ", Uid: " + uid +
                "Owner: " + owner;
    }
}
