package com.sd02.dobhallv.xj.pm.data;

import java.util.List;

/**
 * A picked option as the PM API confirms it before a bet: the teams, the play's name and the option's
 * current market (its odds under {@code marketOddsList[0]}, the score "S1|h:a" at the time, the line).
 */
public class SportMatchLastBean {
    private String mid;
    private String home;
    private String away;
    private String playName;
    private CurrentMarket currentMarket;

    public String getMid() {
        return mid;
    }

    public String getHome() {
        return home;
    }

    public String getAway() {
        return away;
    }

    public String getPlayName() {
        return playName;
    }

    public CurrentMarket getCurrentMarket() {
        return currentMarket;
    }

    public static class CurrentMarket {
        private List<MarketOdds> marketOddsList;
        private String score;
        private String marketValue;

        public List<MarketOdds> getMarketOddsList() {
            return marketOddsList;
        }

        public String getScore() {
            return score;
        }

        public String getMarketValue() {
            return marketValue;
        }
    }

    /** An option: {@code id} is its oid, {@code oddsValue} its odds ×100000. */
    public static class MarketOdds {
        private String id;
        private Integer oddsValue;

        public String getId() {
            return id;
        }

        public Integer getOddsValue() {
            return oddsValue;
        }
    }
}
