package com.sd02.dobhallv.xj.fb.data;

import java.util.List;

/** The FB platform's answer to a bet check: each picked option now, and the parlay kinds with their limits. */
public class FBBetMatchBean {
    private List<BmsBean> bms;
    private List<SosBean> sos;

    public List<BmsBean> getBms() {
        return bms;
    }

    public List<SosBean> getSos() {
        return sos;
    }

    /** One picked option; op is null when it can no longer be bet. */
    public static class BmsBean {
        private Long mid;
        private OpBean op;
        /** The pick it answers, set by the client. */
        private transient FBBetMatchInfoBean fbBetMatchInfoBean;

        public Long getMid() {
            return mid;
        }

        public OpBean getOp() {
            return op;
        }

        public FBBetMatchInfoBean getFbBetMatchInfoBean() {
            return fbBetMatchInfoBean;
        }

        public void setFbBetMatchInfoBean(FBBetMatchInfoBean fbBetMatchInfoBean) {
            this.fbBetMatchInfoBean = fbBetMatchInfoBean;
        }

        public static class OpBean {
            private int ty;
            private double od;
            private String nm;

            public int getTy() {
                return ty;
            }

            public double getOd() {
                return od;
            }

            public String getNm() {
                return nm;
            }
        }
    }

    /** A parlay kind: sn legs per bet, in bets in all, stake limits mi-mx, and sodd, the payout per unit stake. */
    public static class SosBean {
        private int sn;
        private int in;
        private int mi;
        private int mx;
        private double sodd;
        // Filled by the client
        private transient boolean focus;
        private transient double betPrice;
        private transient int singlePrice;

        public int getSn() {
            return sn;
        }

        public int getIn() {
            return in;
        }

        public int getMi() {
            return mi;
        }

        public int getMx() {
            return mx;
        }

        public double getSodd() {
            return sodd;
        }

        public boolean isFocus() {
            return focus;
        }

        public void setFocus(boolean focus) {
            this.focus = focus;
        }

        public double getBetPrice() {
            return betPrice;
        }

        public void setBetPrice(double betPrice) {
            this.betPrice = betPrice;
        }

        public int getSinglePrice() {
            return singlePrice;
        }

        public void setSinglePrice(int singlePrice) {
            this.singlePrice = singlePrice;
        }
    }
}
