package com.ixnetia.ecs.personal.greendao;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Keep;
import org.greenrobot.greendao.annotation.Unique;

@Entity
public class CacheData {

    @Id
    private Long id;
    @Unique
    private String key;
    private String strValue;
    private Boolean booValue;

    @Keep
    public CacheData(String key, String strValue) {
        this.key = key;
        this.strValue = strValue;
    }

    @Keep
    public CacheData(String key, String strValue, Boolean booValue) {
        this.key = key;
        this.strValue = strValue;
        this.booValue = booValue;
    }

    @Generated
    public CacheData(Long id, String key, String strValue, Boolean booValue) {
        this.id = id;
        this.key = key;
        this.strValue = strValue;
        this.booValue = booValue;
    }

    @Generated
    public CacheData() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getStrValue() {
        return this.strValue;
    }

    public void setStrValue(String strValue) {
        this.strValue = strValue;
    }

    public Boolean getBooValue() {
        return this.booValue;
    }

    public void setBooValue(Boolean booValue) {
        this.booValue = booValue;
    }
}
