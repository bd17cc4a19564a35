package unnamed

import com.google.firebase.encoders.config.Configurator
import com.google.firebase.encoders.config.EncoderConfig

open class ModelFactoryConfigurator : Configurator, StateModelFactory {

    /**
     * Needs a public no-argument constructor; reflection failures are rethrown as RuntimeException
     * naming the class.
     */
    override fun create(modelClass: Class<*>): StateModel {
        return try {
            modelClass.getDeclaredConstructor().newInstance() as StateModel
        } catch (e: NoSuchMethodException) {
            throw RuntimeException("Cannot create an instance of $modelClass", e)
        } catch (e: InstantiationException) {
            throw RuntimeException("Cannot create an instance of $modelClass", e)
        } catch (e: IllegalAccessException) {
            throw RuntimeException("Cannot create an instance of $modelClass", e)
        }
    }

    /**
     * Maps each report model class to its encoder; a class with no entry here has no encoder in
     * this config.
     */
    override fun configure(config: EncoderConfig<*>) {
        config.registerEncoder(ReportBatch::class.java, ReportBatchEncoder.INSTANCE)
        config.registerEncoder(ReportRequest::class.java, ReportRequestEncoder.INSTANCE)
        config.registerEncoder(ClientRecord::class.java, ClientRecordEncoder.INSTANCE)
        config.registerEncoder(DeviceClientRecord::class.java, DeviceClientRecordEncoder.INSTANCE)
        config.registerEncoder(ReportEvent::class.java, ReportEventEncoder.INSTANCE)
        config.registerEncoder(ComplianceRecord::class.java, ComplianceRecordEncoder.INSTANCE)
        config.registerEncoder(ConnectionRecord::class.java, ConnectionRecordEncoder.INSTANCE)
    }

    /**
     * The extras are ignored and creation is the same as the single-argument form.
     */
    override fun create(modelClass: Class<*>, extras: CreationParams): StateModel {
        return create(modelClass)
    }

    companion object {
        @JvmField
        var cachedInstance: ModelFactoryConfigurator? = null

        /**
         * Shared instance built when the companion loads; cachedInstance is separate and starts
         * null.
         */
        @JvmField
        val INSTANCE = ModelFactoryConfigurator()
    }
}
