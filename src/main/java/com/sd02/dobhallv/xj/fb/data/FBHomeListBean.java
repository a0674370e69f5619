/*
 * Carries one page of the FB match list as the matchList call returns it. Each record is a match
 * with its sport, league, teams, clock, score and market groups, plus fields the client fills: the
 * tab it belongs to and the clock text it shows. The page groups records under league headers.
 * updateMatchTimes takes each record's FBTime, counts it on and writes the text into displayTime,
 * which the rows draw. Every nested type implements Serializable, so a whole record can be
 * serialised with them.
 */
package com.sd02.dobhallv.xj.fb.data;

import java.io.Serializable;
import java.util.List;

/** One page of the FB match list. */
public class FBHomeListBean {
    private List<RecordsBean> records;

    public List<RecordsBean> getRecords() {
        return records;
    }

    public void setRecords(List<RecordsBean> records) {
        this.records = records;
    }

    /** A match: its sport, league, teams, clock, score and market groups. */
    public static class RecordsBean implements Serializable {
        /**
         * This is the match id. HomeFBNormalListAdapter uses it as the stable item id of the match
         * row, so two records with the same id would share one id in the list.
         */
        private int id;
        /**
         * The sport id, which FBTime keeps. The FB page lists sports 1 and 2.
         */
        private int sid;
        /** Start time, epoch milliseconds. */
        private long bt;
        /**
         * The server's clock. An FBTime built from it counts the seconds on between two refreshes.
         */
        private McBean mc;
        private LgBean lg;
        private List<TsBean> ts;
        private List<Integer> sc;
        private List<MgBean> mg;
        // Filled by the client
        private transient FBTime displayCalculateTime;
        private String displayTime;
        /**
         * The tab the record was listed under, set by the client.
         */
        private int menuType;

        public int getId() {
            return id;
        }

        public int getSid() {
            return sid;
        }

        public long getBt() {
            return bt;
        }

        public McBean getMc() {
            return mc;
        }

        public LgBean getLg() {
            return lg;
        }

        public List<TsBean> getTs() {
            return ts;
        }

        public List<Integer> getSc() {
            return sc;
        }

        public List<MgBean> getMg() {
            return mg;
        }

        public FBTime getDisplayCalculateTime() {
            return displayCalculateTime;
        }

        public void setDisplayCalculateTime(FBTime displayCalculateTime) {
            this.displayCalculateTime = displayCalculateTime;
        }

        public String getDisplayTime() {
            return displayTime;
        }

        public void setDisplayTime(String displayTime) {
            this.displayTime = displayTime;
        }

        public int getMenuType() {
            return menuType;
        }

        public void setMenuType(int menuType) {
            this.menuType = menuType;
        }

        /** The match clock: seconds played, whether it runs, and the period (1 first half, 2 second half). */
        public static class McBean implements Serializable {
            private int s;
            private boolean r;
            /**
             * Period 0 means not started and gives no clock text. Period 1 gives 上半场, 2 gives 下半场,
             * and any other value gives 中场. Example: pe 1 and s 754 with r true, read 3 seconds
             * later, counts to 757 and shows "上半场 12:37".
             */
            private int pe;

            public int getS() {
                return s;
            }

            public boolean getR() {
                return r;
            }

            public int getPe() {
                return pe;
            }
        }

        public static class LgBean implements Serializable {
            private int id;
            private String na;
            private String lurl;

            public int getId() {
                return id;
            }

            public String getNa() {
                return na;
            }

            public String getLurl() {
                return lurl;
            }
        }

        /** A team. */
        public static class TsBean implements Serializable {
            private String na;
            private String lurl;

            public String getNa() {
                return na;
            }

            public String getLurl() {
                return lurl;
            }
        }

        /** A market group (e.g. 全场独赢), shown by its first market. */
        public static class MgBean implements Serializable {
            private String nm;
            private List<MksBean> mks;

            public String getNm() {
                return nm;
            }

            public List<MksBean> getMks() {
                return mks;
            }

            public static class MksBean implements Serializable {
                private long id;
                private List<OpBean> op;

                public long getId() {
                    return id;
                }

                public List<OpBean> getOp() {
                    return op;
                }

                /** An option: its type, decimal odds and name. The client copies the market id into id. */
                public static class OpBean implements Serializable {
                    private long id;
                    private int ty;
                    private double od;
                    private String nm;

                    public long getId() {
                        return id;
                    }

                    public void setId(long id) {
                        this.id = id;
                    }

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
        }
    }
}
