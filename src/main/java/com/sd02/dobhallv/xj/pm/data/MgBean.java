package com.sd02.dobhallv.xj.pm.data;

import java.util.List;

/**
 * A market group of a match's detail (the FB detail screen shows its groups with it): the group
 * name and its markets, and ViewBean, one block of the screen.
 */
public class MgBean {
    private String nm;
    private List<MksBean> mks;

    public String getNm() {
        return nm;
    }

    public List<MksBean> getMks() {
        return mks;
    }

    public static class MksBean {
        private long id;
        private List<OpBean> op;

        public long getId() {
            return id;
        }

        public List<OpBean> getOp() {
            return op;
        }

        /** An option; the client fills in its market, match, match name and block title. */
        public static class OpBean {
            private int ty;
            private double od;
            private String nm;
            private transient long marketId;
            private transient int matchId;
            private transient String title;
            private transient String matchName;

            public int getTy() {
                return ty;
            }

            public double getOd() {
                return od;
            }

            public String getNm() {
                return nm;
            }

            public long getMarketId() {
                return marketId;
            }

            public void setMarketId(long marketId) {
                this.marketId = marketId;
            }

            public int getMatchId() {
                return matchId;
            }

            public void setMatchId(int matchId) {
                this.matchId = matchId;
            }

            public String getTitle() {
                return title;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public String getMatchName() {
                return matchName;
            }

            public void setMatchName(String matchName) {
                this.matchName = matchName;
            }
        }
    }

    /** One block of the detail screen: a title and its options, shown in rows of size (2 or 3). */
    public static class ViewBean {
        private final String title;
        private final int size;
        private final List<MksBean.OpBean> ops;

        public ViewBean(String title, int size, List<MksBean.OpBean> ops) {
            this.title = title;
            this.size = size;
            this.ops = ops;
        }

        public String getTitle() {
            return title;
        }

        public int getSize() {
            return size;
        }

        public List<MksBean.OpBean> getOps() {
            return ops;
        }
    }
}
