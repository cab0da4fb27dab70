/*
 * Declares the contract for getting Hibernate sessions and for rebuilding the underlying factory
 * when the list of dynamically added mapping XML files changes.
 */
package dravedor.erp.framework.data;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;

public interface DravedorHibernateSessionFactory
{
    public SessionFactory getSessionFactory();

    public Session openSession();

    /**
     * A Hibernate stateless session skips the first-level cache, which suits bulk reads or writes.
     */
    public StatelessSession openStatelessSession();

    /**
     * <p>Title: resetSessionFactory</p>
     * <p>Description: 重置session factory</p>
     */
    void resetSessionFactory();

    /**
     * <p>Title: new_refreshDynamicXML</p>
     * <p>Description: 刷新动态添加的xml文件清单</p>
     */
    List<String> new_refreshDynamicXML(List<String> xmlList);

    List<String> new_refreshDynamicRemoveXML(List<String> xmlList);

}
