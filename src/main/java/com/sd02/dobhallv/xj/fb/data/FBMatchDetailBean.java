package com.sd02.dobhallv.xj.fb.data;

import com.sd02.dobhallv.xj.pm.data.MgBean;

import java.util.List;

/** A match as the detail screen shows it: league, teams, scores and all its market groups. */
public class FBMatchDetailBean {
    private int id;
    private FBHomeListBean.RecordsBean.LgBean lg;
    private List<FBHomeListBean.RecordsBean.TsBean> ts;
    private List<NsgBean> nsg;
    private List<MgBean> mg;

    public int getId() {
        return id;
    }

    public FBHomeListBean.RecordsBean.LgBean getLg() {
        return lg;
    }

    public List<FBHomeListBean.RecordsBean.TsBean> getTs() {
        return ts;
    }

    public List<NsgBean> getNsg() {
        return nsg;
    }

    public List<MgBean> getMg() {
        return mg;
    }

    /** A score line: pe the period (1001 full time), tyg the kind (5 goals), sc home and away. */
    public static class NsgBean {
        private int pe;
        private int tyg;
        private List<Double> sc;

        public int getPe() {
            return pe;
        }

        public int getTyg() {
            return tyg;
        }

        public List<Double> getSc() {
            return sc;
        }
    }
}
