package com.ixnetia.ecs.personal.greendao;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Unique;

@Entity
public class UserInfo {

    @Id
    private Long id;
    private Boolean loginStatus;
    private String idCardName;
    @Unique
    private String idCardNum;
    @Unique
    private String phoneNum;
    private Integer grade;

    @Generated
    public UserInfo() {
    }

    @Generated
    public UserInfo(Long id, Boolean loginStatus, String idCardName, String idCardNum,
            String phoneNum, Integer grade) {
        this.id = id;
        this.loginStatus = loginStatus;
        this.idCardName = idCardName;
        this.idCardNum = idCardNum;
        this.phoneNum = phoneNum;
        this.grade = grade;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Boolean getLoginStatus() {
        return this.loginStatus;
    }

    public void setLoginStatus(Boolean loginStatus) {
        this.loginStatus = loginStatus;
    }

    public String getIdCardName() {
        return this.idCardName;
    }

    public void setIdCardName(String idCardName) {
        this.idCardName = idCardName;
    }

    public String getIdCardNum() {
        return this.idCardNum;
    }

    public void setIdCardNum(String idCardNum) {
        this.idCardNum = idCardNum;
    }

    public String getPhoneNum() {
        return this.phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public Integer getGrade() {
        return this.grade;
    }

    public void setGrade(Integer grade) {
        this.grade = grade;
    }
}
