// Stand-in for the game server of the local 牛牛 card games: the rules of a hand (part of GameServer).
package stubs.game;

import java.util.ArrayList;
import java.util.List;

/**
 * Card ids 0..51: rank id % 13 (0 = A .. 12 = K), suit id / 13. A card counts its rank + 1
 * points, J, Q and K count 10. Types 0..17: 0 没牛, 1..9 牛一..牛九, 10 牛牛, 11 顺子牛, 12 五花牛,
 * 13 同花牛, 14 葫芦牛, 15 炸弹牛, 16 五小牛, 17 同花顺牛; a hand takes the highest type it makes.
 */
final class NiuRules {
    private NiuRules() {
    }

    static int rank(int card) {
        return card % 13;
    }

    static int suit(int card) {
        return card / 13;
    }

    static int points(int card) {
        return Math.min(10, rank(card) + 1);
    }

    static int type(List<Integer> cards) {
        boolean flush = true, small = true, faces = true;
        int sum = 0;
        int[] count = new int[13];
        for (int c : cards) {
            flush &= suit(c) == suit(cards.get(0));
            small &= points(c) < 5;
            faces &= rank(c) >= 10;
            sum += points(c);
            count[rank(c)]++;
        }
        boolean straight = false;
        for (int low = 0; low + 4 < 13 && !straight; low++) {
            straight = count[low] == 1 && count[low + 1] == 1 && count[low + 2] == 1 && count[low + 3] == 1 && count[low + 4] == 1;
        }
        boolean four = false, three = false, pair = false;
        for (int n : count) {
            four |= n == 4;
            three |= n == 3;
            pair |= n == 2;
        }
        if (straight && flush) return 17;
        if (small && sum <= 10) return 16;
        if (four) return 15;
        if (three && pair) return 14;
        if (flush) return 13;
        if (faces) return 12;
        if (straight) return 11;
        if (niuCards(cards).isEmpty()) return 0;
        int rest = sum % 10;
        return rest == 0 ? 10 : rest;
    }

    /** Three cards whose points make a multiple of ten, or none. */
    static List<Integer> niuCards(List<Integer> cards) {
        for (int i = 0; i < cards.size(); i++) {
            for (int j = i + 1; j < cards.size(); j++) {
                for (int k = j + 1; k < cards.size(); k++) {
                    if ((points(cards.get(i)) + points(cards.get(j)) + points(cards.get(k))) % 10 == 0) {
                        List<Integer> three = new ArrayList<>();
                        three.add(cards.get(i));
                        three.add(cards.get(j));
                        three.add(cards.get(k));
                        return three;
                    }
                }
            }
        }
        return new ArrayList<>();
    }

    /** The hand's best card: the highest rank, then the highest suit. */
    static int best(List<Integer> cards) {
        int best = -1;
        for (int c : cards) best = Math.max(best, rank(c) * 4 + suit(c));
        return best;
    }

    /** Above 0 when hand [a] beats hand [b]: the higher type, then the better best card. */
    static int compare(List<Integer> a, List<Integer> b) {
        int byType = Integer.compare(type(a), type(b));
        return byType != 0 ? byType : Integer.compare(best(a), best(b));
    }
}
