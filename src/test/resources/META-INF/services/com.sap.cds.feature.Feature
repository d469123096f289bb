com.sap.cds.services.utils.info.FeaturesInfoTest$TestFeature
