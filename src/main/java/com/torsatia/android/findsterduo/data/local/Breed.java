package com.torsatia.android.findsterduo.data.local;

import com.torsatia.android.findsterduo.data.remote.RemoteFindsterBreed;

import org.droidparts.annotation.sql.Column;
import org.droidparts.annotation.sql.Table;
import org.droidparts.model.Entity;

/**
 * Database findster Breed table
 */

@Table(name = "breed")
public class Breed extends Entity {

    /**
     * Not a column; not stored in the table.
     */
    private final String TAG = getClass().getSimpleName();

    @Column(name = "rdi", nullable = true)
    private Long remoteId;

    @Column(name = "name", nullable = true)
    private String name;

    @Column(name = "pet_type", nullable = true)
    private Integer petType;

    @Column(name = "height_low", nullable = true)
    private Float heightLow;

    @Column(name = "height_high", nullable = true)
    private Float heightHigh;

    @Column(name = "weight_low", nullable = true)
    private Float weightLow;

    @Column(name = "weight_high", nullable = true)
    private Float weightHigh;

    /**
     * Default constructor
     */
    public Breed(){
    }

    /** Construktor
     * @param remote remote breed
     */
    public Breed(RemoteFindsterBreed remote) {
        remoteId = remote.id;
        name = remote.name;
        petType = remote.pet_type;
        heightLow = remote.height_low;
        heightHigh = remote.height_high;
        weightLow = remote.weight_low;
        weightHigh = remote.weight_high;
    }

    /** Set name
     * @param name breed name
     */
    public void setName(String name) {
        this.name = name;
    }

    /** Set pet type
     * @param petType pet type value
     */
    public void setPetType(Integer petType) {
        this.petType = petType;
    }

    /** Low height
     * @param heightLow height low
     */
    public void setHeightLow(Float heightLow) {
        this.heightLow = heightLow;
    }

    /** Set height high
     * @param heightHigh height high
     */
    public void setHeightHigh(Float heightHigh) {
        this.heightHigh = heightHigh;
    }

    /** Set weight low
     * @param weightLow weight low
     */
    public void setWeightLow(Float weightLow) {
        this.weightLow = weightLow;
    }

    /** Set weight high
     * @param weightHigh weight high
     */
    public void setWeightHigh(Float weightHigh) {
        this.weightHigh = weightHigh;
    }

    /** Getter remote id
     * @return long remote id
     */
    public Long getRemoteId() {
        return remoteId;
    }

    /**
     * Getter
     * @return breed name
     */
    public String getName() {
        return name;
    }

    /**
     * Getter
     * @return pet type
     */
    public Integer getPetType() {
        return petType;
    }

    /**
     * Getter
     * @return low height
     */
    public Float getHeightLow() {
        return heightLow;
    }

    /**
     * Getter
     * @return high height
     */
    public Float getHeightHigh() {
        return heightHigh;
    }

    /**
     * Getter
     * @return low weight
     */
    public Float getWeightLow() {
        return weightLow;
    }

    /**
     * Getter
     * @return high weight
     */
    public Float getWeightHigh() {
        return weightHigh;
    }

    @Override
    public boolean equals(Object object) {
        if (object == null)
            return false;
        if (this == object)
            return true;
        if (!(object instanceof Breed))
            return false;

        // Breeds without a remote id are equal only to themselves, via the identity check above.
        if (remoteId == null) return false;

        Breed breed = (Breed) object;
        // Two breeds with the same remote id are equal whatever their local id or other fields.
        return remoteId.equals(breed.getRemoteId());
    }

    @Override
    public int hashCode() {
        // Falls back to the local id when there is no remote id, matching equals, which treats
        // such breeds as equal only to themselves.
        int hash = remoteId != null ? remoteId.intValue() : (int) id;
        return getClass().hashCode() + hash;
    }
}
