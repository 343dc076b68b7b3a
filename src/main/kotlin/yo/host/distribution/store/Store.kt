package yo.host.distribution.store

/** The stores the app is distributed through, where a build's features differ. */
enum class Store {
    /**
     * A build for none of these leaves DistributionConfig.store null.
     */
    HUAWEI
}
