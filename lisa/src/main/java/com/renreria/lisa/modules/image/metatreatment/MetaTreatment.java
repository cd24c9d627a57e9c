package com.renreria.lisa.modules.image.metatreatment;

import com.renreria.lisa.modules.image.TreatmentStack;

import java.io.Serializable;

/**
 * A named grouped enhancement: a TreatmentStack saved under a name, with a label for display.
 * The metatreatment module stores user-defined ones as XStream XML, so its fields are what that
 * XML holds.
 */
public class MetaTreatment implements Serializable
{

    private String name;
    private String localizedLabel;
    private TreatmentStack treatmentStack;

    public MetaTreatment()
    {
    }

    /**
     * The label starts as the name.
     */
    public MetaTreatment(TreatmentStack treatmentStack, String name)
    {
        this.treatmentStack = treatmentStack;
        this.name = name;
        this.localizedLabel = name;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getLocalizedLabel()
    {
        return localizedLabel;
    }

    public void setLocalizedLabel(String localizedLabel)
    {
        this.localizedLabel = localizedLabel;
    }

    public TreatmentStack getTreatmentStack()
    {
        return treatmentStack;
    }

    public void setTreatmentStack(TreatmentStack treatmentStack)
    {
        this.treatmentStack = treatmentStack;
    }
}
