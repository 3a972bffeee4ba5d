/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.dataentity.metadata;

/** 实体属性：名称与序号 */
public interface IDataEntityProperty {
    String getName();

    int getOrdinal();
}
