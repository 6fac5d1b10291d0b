package jp.evvetro.android.util;

import java.util.HashSet;
import java.util.List;

/**
 * リストの差分を取得するためのユーティリティクラス
 */
public final class ListDiffUtil {

     // Singleton Instance
    public static final ListDiffUtil instance = new ListDiffUtil();

    /**
     * Singleton
     */
    private ListDiffUtil() {
    }


    /**
     * リストの変化量を計算する
     * @param oldList 以前のリスト
     * @param newList 新しいリスト
     * @param retAddList 返り値のリスト。新しく入っただけの要素を含む
     * @param retRemoveList 返り値のリスト。削除された要素を含む
     */
    public static <E> void diffLists(List<? extends E> oldList, List<? extends E> newList, List<E> retAddList, List<E> retRemoveList) {
        // Null lists count as empty and duplicates collapse. Results hold each element once, in
        // hash order, and are appended to what the result lists already contain. Old [a, b] and
        // new [b, c] give added [c], removed [a].
        HashSet<E> oldSet = (oldList != null) ? new HashSet<E>(oldList) : new HashSet<E>();
        HashSet<E> newSet = (newList != null) ? new HashSet<E>(newList) : new HashSet<E>();

        // Iterate new set
        for (E elm : newSet) {
            if (oldSet.contains(elm)) {
                oldSet.remove(elm);
            } else {
                // element is added
                retAddList.add(elm);
            }
        }

        // oldListに残っているElementsが削除されたもの
        retRemoveList.addAll(oldSet);
    }
}
