/*
 * Maps String keys to String arrays and carries a separate condition string. The overridden lookup
 * and removal methods test the argument's runtime type first, so a key that is not a String, or a
 * value that is not a String[], yields false, null or the supplied default without reaching the
 * map.
 */
package jp.evvetro.android.notification.condition;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

public final class ConditionMap extends HashMap<String, String[]> {
	private static final long serialVersionUID = -4063542677961169413L;

	public static final Marker marker = new Marker((byte) 0);
	public String condition;

	/**
	 * True only for the exact, case-sensitive text "AND"; a null condition or "and" gives false.
	 */
	public final boolean isAndCondition() {
		return Intrinsics.areEqual(condition, "AND");
	}

	public static final class Marker {

		private Marker() {
		}

		public Marker(byte b) {
			this();
		}
	}

	@Override
	public final boolean containsKey(Object obj) {
		if (!(obj instanceof String)) {
			return false;
		}
		return super.containsKey((String) obj);
	}

	@Override
	public final boolean containsValue(Object obj) {
		// HashMap matches values with equals, which for arrays is identity, so a different array
		// holding the same elements gives false.
		if (!(obj instanceof String[])) {
			return false;
		}
		return super.containsValue((String[]) obj);
	}

	@Override
	public final Set<Map.Entry<String, String[]>> entrySet() {
		return super.entrySet();
	}

	@Override
	public final String[] get(Object obj) {
		if (!(obj instanceof String)) {
			return null;
		}
		return (String[]) super.get((String) obj);
	}

	@Override
	public final String[] getOrDefault(Object obj, String[] strArr) {
		if (!(obj instanceof String)) {
			return strArr;
		}
		return (String[]) super.getOrDefault((String) obj, strArr);
	}

	@Override
	public final Set<String> keySet() {
		return super.keySet();
	}

	@Override
	public final String[] remove(Object obj) {
		if (!(obj instanceof String)) {
			return null;
		}
		return (String[]) super.remove((String) obj);
	}

	@Override
	public final boolean remove(Object obj, Object obj2) {
		if ((obj instanceof String)) {
			if ((obj2 instanceof String[])) {
				return super.remove((String) obj, (String[]) obj2);
			}
		}
		return false;
	}

	@Override
	public final int size() {
		return super.size();
	}

	@Override
	public final Collection<String[]> values() {
		return super.values();
	}
}
