/*
 * Builds the body of the betCheck call: the picked options, each named by market id, match id and
 * option type, and whether they are checked as one parlay. The platform answers with an
 * FBBetMatchBean.
 */
package com.sd02.dobhallv.xj.fb.data;

import java.util.List;

/** Asks the FB platform for the current odds and limits of the picked options. */
public class FBBetMatchRequest {
    private List<BetMatchMarketListBean> betMatchMarketList;
    /**
     * Has only a setter, so nothing in this class reads the flag back.
     */
    private boolean isSelectSeries;

    public List<BetMatchMarketListBean> getBetMatchMarketList() {
        return betMatchMarketList;
    }

    public void setBetMatchMarketList(List<BetMatchMarketListBean> betMatchMarketList) {
        this.betMatchMarketList = betMatchMarketList;
    }

    public void setIsSelectSeries(boolean isSelectSeries) {
        this.isSelectSeries = isSelectSeries;
    }

    /**
     * One pick, carrying the same three values that FBBetMatchInfoBean keeps for it on the page.
     */
    public static class BetMatchMarketListBean {
        private Long marketId;
        private Integer matchId;
        private Integer type;

        public Long getMarketId() {
            return marketId;
        }

        public void setMarketId(Long marketId) {
            this.marketId = marketId;
        }

        public Integer getMatchId() {
            return matchId;
        }

        public void setMatchId(Integer matchId) {
            this.matchId = matchId;
        }

        public Integer getType() {
            return type;
        }

        public void setType(Integer type) {
            this.type = type;
        }
    }
}
