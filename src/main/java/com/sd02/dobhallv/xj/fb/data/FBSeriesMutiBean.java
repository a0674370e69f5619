package com.sd02.dobhallv.xj.fb.data;

import com.chad.library.adapter.base.entity.MultiItemEntity;

/** A row of the parlay popup: a leg (item type 1) or a parlay kind with its stake (item type 2). */
public class FBSeriesMutiBean implements MultiItemEntity {
    private final int itemType;
    private FBBetMatchBean.BmsBean bms;
    private FBBetMatchBean.SosBean sos;

    public FBSeriesMutiBean(FBBetMatchBean.BmsBean bms) {
        this.itemType = 1;
        this.bms = bms;
    }

    public FBSeriesMutiBean(FBBetMatchBean.SosBean sos) {
        this.itemType = 2;
        this.sos = sos;
    }

    @Override
    public int getItemType() {
        return itemType;
    }

    public FBBetMatchBean.BmsBean getBms() {
        return bms;
    }

    public FBBetMatchBean.SosBean getSos() {
        return sos;
    }
}
