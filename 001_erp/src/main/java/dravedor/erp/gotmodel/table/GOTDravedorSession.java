/*
 * Extends DravedorSession with two update registries: one for record instances and one for record
 * classes. shouldInstanceForUpdate is true when the record itself was registered, or when it is an
 * instance of a registered class or its subclass. current() gets the session from the container's
 * DravedorSessionFactory. statelessSession() gives the Hibernate session that DAOHelper, DAOImpl
 * and NumSeqManagerImpl use for their queries and writes.
 */
package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.data.DravedorSessionFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;

import org.hibernate.StatelessSession;

/**
 * GOT的数据访问会话，记录本会话中可更新的记录实例和记录类型。
 */
public class GOTDravedorSession extends DravedorSession {

	// 可更新的记录实例（按实例比较）
	private final Set<DravedorRecord> instancesForUpdate = Collections
			.newSetFromMap(new IdentityHashMap<DravedorRecord, Boolean>());
	// 可更新的记录类型（含其子类）
	private final Set<Class<? extends DravedorRecord>> typesForUpdate = new HashSet<Class<? extends DravedorRecord>>();

	public GOTDravedorSession() {
	}

	/**
	 * 当前线程的会话
	 */
	public static GOTDravedorSession current() {
		// The cast fails with a ClassCastException if the factory's current session is some other
		// DravedorSession type.
		return (GOTDravedorSession) ObjectContainer.getInstance(DravedorSessionFactory.class)
				.getCurrentDravedorSession();
	}

	/**
	 * 本会话的Hibernate StatelessSession，事务在其上进行
	 */
	StatelessSession statelessSession() {
		return getHibernateStatelessSession();
	}

	public void registerInstanceForUpdate(DravedorRecord record) {
		// Identity-based, so two equal but separate records are separate entries; this class
		// offers no way to remove an instance once added.
		instancesForUpdate.add(record);
	}

	public boolean shouldInstanceForUpdate(DravedorRecord record) {
		if (instancesForUpdate.contains(record)) {
			return true;
		}
		// A linear scan with isInstance, so a registered superclass matches all of its subclasses.
		for (Class<? extends DravedorRecord> type : typesForUpdate) {
			if (type.isInstance(record)) {
				return true;
			}
		}
		return false;
	}

	public void registerTypeForUpdate(Class<? extends DravedorRecord> cls) {
		typesForUpdate.add(cls);
	}

	public void unregisterTypeForUpdate(Class<? extends DravedorRecord> cls) {
		// Removes only the exact class given; a registered superclass still matches its
		// subclasses.
		typesForUpdate.remove(cls);
	}
}
