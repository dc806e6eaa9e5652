/*
 * Hands out resolvers by trade entity name from one shared default factory.
 */
package kd.tmc.tm.common.bizbill.settlemodel;

import java.util.Optional;

/**
 * 按业务履行单类型创建结算解析器
 */
public class SettleResolverFactory {
    private static final SettleResolverFactory DEFAULT = new SettleResolverFactory();

    public static SettleResolverFactory defaultFactory() {
        return DEFAULT;
    }

    /**
     * @param entityType 业务履行单类型
     * @return 外汇期权有解析器，其余类型为空
     */
    public Optional<ISettleBillResolver> createResolver(String entityType) {
        if ("tm_forex_options".equals(entityType)) {
            // Each call returns a new resolver. Callers get an empty Optional for every other type
            // and decide for themselves whether that is an error.
            return Optional.of(new ForexOptionsSettleResolver());
        }
        return Optional.empty();
    }
}
