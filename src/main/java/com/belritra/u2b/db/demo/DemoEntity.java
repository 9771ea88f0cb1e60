/*
 * Plain holder of three string fields, each read and written only through its getter and setter;
 * no value is checked or given a default.
 */
package com.belritra.u2b.db.demo;

/**
 * One row of the DBDemo table.
 */
public class DemoEntity {
    private String id;
    private String name;
    private String sex;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }
}
