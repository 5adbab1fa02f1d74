package quest.side.vr

private object AllowedInitialStoreOriginNotBlank : (String) -> Boolean {
    override fun invoke(value: String): Boolean = value.isNotBlank()
}
