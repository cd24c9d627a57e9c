/*
 * Fills in metadata keys that a MediaItem lacks by deriving them from keys it already has, through
 * the single service call recreateMissingData. For patients, owners and providers, it splits a
 * full name into first, middle and last parts with parseFullName, then rebuilds the full name from
 * those parts when the full name is absent. It turns epoch strings into long-style date and time
 * text, and copies a full address into the first address line. Almost every write is guarded by a
 * null check on its target key. The lifecycle hooks initialize and destroy do nothing.
 */
package com.renreria.lisa.modules.image.metadata.helper;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.image.MediaItem;
import com.renreria.lisa.utils.TextUtilities;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * Holds no fields, so calls share no state and each recreateMissingData call creates its own
 * formatters.
 */
public class MetaDataHelperModule extends Module implements MetaDataHelperService {

    public MetaDataHelperModule() {
    }

    @Override
    public List<String> moduleDependencies() {
        return null;
    }

    public void initialize(Properties properties) throws ApplicationException {
    }

    public void destroy() throws ApplicationException {
    }

    /**
     * Steps run top to bottom on the one MediaItem, and each step sees the values written by
     * earlier steps. If an epoch string is not a decimal long, Long.parseLong throws
     * NumberFormatException. That exception propagates out of the method, so later keys stay
     * unfilled while keys already written remain set.
     */
    public void recreateMissingData(MediaItem mediaItem) throws ApplicationException {
        // All three use the LONG style, with the default locale and time zone, so the text
        // differs between machines.
        DateFormat longDate = DateFormat.getDateInstance(DateFormat.LONG);
        DateFormat longTime = DateFormat.getTimeInstance(DateFormat.LONG);
        DateFormat longDateTime = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);

        // Patient Names
        if ((mediaItem.getMetaDataValue("patient.name.first") == null) && (mediaItem.getMetaDataValue("patient.name.last") == null)) {
            String fullName = mediaItem.getMetaDataValue("patient.name.full");
            if (fullName != null) {
                String[] names = parseFullName(fullName);
                mediaItem.setMetaDataValue("patient.name.first", names[0]);
                mediaItem.setMetaDataValue("patient.name.middle", names[1]);
                mediaItem.setMetaDataValue("patient.name.last", names[2]);
            }
        }

        // This runs after the split, so a full name that was present stays untouched. It only
        // builds one from the three parts, passed as first, middle and last, when the full name
        // was missing.
        if ((mediaItem.getMetaDataValue("patient.name.full") == null)) {
            mediaItem.setMetaDataValue("patient.name.full", TextUtilities.concatinateNamesLFM(mediaItem.getMetaDataValue("patient.name.first"), mediaItem.getMetaDataValue("patient.name.middle"), mediaItem.getMetaDataValue("patient.name.last")));
        }


        // Owner Names
        if ((mediaItem.getMetaDataValue("owner.name.first") == null) && (mediaItem.getMetaDataValue("owner.name.last") == null)) {
            String fullName = mediaItem.getMetaDataValue("owner.name.full");
            if (fullName != null) {
                String[] names = parseFullName(fullName);
                mediaItem.setMetaDataValue("owner.name.first", names[0]);
                mediaItem.setMetaDataValue("owner.name.middle", names[1]);
                mediaItem.setMetaDataValue("owner.name.last", names[2]);
            }
        }

        if ((mediaItem.getMetaDataValue("owner.name.full") == null)) {
            mediaItem.setMetaDataValue("owner.name.full", TextUtilities.concatinateNamesLFM(mediaItem.getMetaDataValue("owner.name.first"), mediaItem.getMetaDataValue("owner.name.middle"), mediaItem.getMetaDataValue("owner.name.last")));
        }

        // Provider Names
        if ((mediaItem.getMetaDataValue("provider.name.first") == null) && (mediaItem.getMetaDataValue("provider.name.last") == null)) {
            String fullName = mediaItem.getMetaDataValue("provider.name.full");
            if (fullName != null) {
                String[] names = parseFullName(fullName);
                mediaItem.setMetaDataValue("provider.name.first", names[0]);
                mediaItem.setMetaDataValue("provider.name.middle", names[1]);
                mediaItem.setMetaDataValue("provider.name.last", names[2]);
            }
        }

        if ((mediaItem.getMetaDataValue("provider.name.full") == null)) {
            mediaItem.setMetaDataValue("provider.name.full", TextUtilities.concatinateNamesLFM(mediaItem.getMetaDataValue("provider.name.first"), mediaItem.getMetaDataValue("provider.name.middle"), mediaItem.getMetaDataValue("provider.name.last")));
        }

        // Image dates and times
        if(mediaItem.getMetaDataValue("image.date.acquired") == null) {
            // The epoch value is milliseconds since 1970, since it goes straight into new
            // Date(long). For example, "86400000" is exactly one day after the epoch, formatted in
            // the default zone.
            String epocString = mediaItem.getMetaDataValue("image.epoc.acquired");
            if(epocString != null) {
                long epoc = Long.parseLong(epocString);
                mediaItem.setMetaDataValue("image.date.acquired", longDate.format(new Date(epoc)));
            }
        }

        // The date and time keys are checked separately, so an item that already has a date but no
        // time still gets its time filled. The epoch string is parsed again for each key.
        if(mediaItem.getMetaDataValue("image.time.acquired") == null) {
            String epocString = mediaItem.getMetaDataValue("image.epoc.acquired");
            if(epocString != null) {
                long epoc = Long.parseLong(epocString);
                mediaItem.setMetaDataValue("image.time.acquired", longTime.format(new Date(epoc)));
            }
        }

        if(mediaItem.getMetaDataValue("image.date.modified") == null) {
            String epocString = mediaItem.getMetaDataValue("image.epoc.modified");
            if(epocString != null) {
                long epoc = Long.parseLong(epocString);
                mediaItem.setMetaDataValue("image.date.modified", longDate.format(new Date(epoc)));
            }
        }

        if(mediaItem.getMetaDataValue("image.time.modified") == null) {
            String epocString = mediaItem.getMetaDataValue("image.epoc.modified");
            if(epocString != null) {
                long epoc = Long.parseLong(epocString);
                mediaItem.setMetaDataValue("image.time.modified", longTime.format(new Date(epoc)));
            }
        }

        if(mediaItem.getMetaDataValue("image.date.archived") == null) {
            String epocString = mediaItem.getMetaDataValue("image.epoc.archived");
            if(epocString != null) {
                long epoc = Long.parseLong(epocString);
                mediaItem.setMetaDataValue("image.date.archived", longDate.format(new Date(epoc)));
            }
        }

        if(mediaItem.getMetaDataValue("image.time.archived") == null) {
            String epocString = mediaItem.getMetaDataValue("image.epoc.archived");
            if(epocString != null) {
                long epoc = Long.parseLong(epocString);
                mediaItem.setMetaDataValue("image.time.archived", longTime.format(new Date(epoc)));
            }
        }

        // Study Dates and Times
        if(mediaItem.getMetaDataValue("study.date.modified") == null) {
            String epocString = mediaItem.getMetaDataValue("study.epoc.modified");
            if(epocString != null) {
                long epoc = Long.parseLong(epocString);
                mediaItem.setMetaDataValue("study.date.modified", longDate.format(new Date(epoc)));
            }
        }

        if(mediaItem.getMetaDataValue("study.time.modified") == null) {
            String epocString = mediaItem.getMetaDataValue("study.epoc.modified");
            if(epocString != null) {
                long epoc = Long.parseLong(epocString);
                mediaItem.setMetaDataValue("study.time.modified", longTime.format(new Date(epoc)));
            }
        }

        if(mediaItem.getMetaDataValue("study.date.created") == null) {
            // The date key ends in "created" while the time key below ends in "creation"; both
            // read from "study.epoc.creation".
            String epocString = mediaItem.getMetaDataValue("study.epoc.creation");
            if(epocString != null) {
                long epoc = Long.parseLong(epocString);
                mediaItem.setMetaDataValue("study.date.created", longDate.format(new Date(epoc)));
            }
        }

        if(mediaItem.getMetaDataValue("study.time.creation") == null) {
            String epocString = mediaItem.getMetaDataValue("study.epoc.creation");
            if(epocString != null) {
                long epoc = Long.parseLong(epocString);
                mediaItem.setMetaDataValue("study.time.creation", longTime.format(new Date(epoc)));
            }
        }
        // Fall back to the "study.time.created" key when "study.time.creation" is missing
        if((mediaItem.getMetaDataValue("study.time.created") != null) && (mediaItem.getMetaDataValue("study.time.creation") == null)) {
            // The epoch conversion above runs first, so a time derived from study.epoc.creation
            // takes precedence over a copied study.time.created value.
            mediaItem.setMetaDataValue("study.time.creation", mediaItem.getMetaDataValue("study.time.created"));
        }

        // Date of birth gets only a date, with no time key.
        if(mediaItem.getMetaDataValue("patient.dob") == null) {
            String epocString = mediaItem.getMetaDataValue("patient.dob.epoc");
            if(epocString != null) {
                long epoc = Long.parseLong(epocString);
                mediaItem.setMetaDataValue("patient.dob", longDate.format(new Date(epoc)));
            }
        }


        // Now Expand - fix address
        if(mediaItem.getMetaDataValue("facility.address1") == null) {
            // The whole full address goes into address1 unchanged. If the full address is also
            // absent, the null returned by the get is passed to the set.
            mediaItem.setMetaDataValue("facility.address1", mediaItem.getMetaDataValue("facility.address.full"));

        }
        if(mediaItem.getMetaDataValue("provider.address1") == null) {
            mediaItem.setMetaDataValue("provider.address1", mediaItem.getMetaDataValue("provider.address.full"));

        }
        if(mediaItem.getMetaDataValue("owner.address1") == null) {
            mediaItem.setMetaDataValue("owner.address1", mediaItem.getMetaDataValue("owner.address.full"));

        }
     }

    // Splits "First Middle Last" or "Last,First Middle" into {first, middle, last}
    private String[] parseFullName(String fullName) {
        // Slots for parts that are not found stay null, and recreateMissingData stores them as
        // they are.
        String[] names = new String[]{null, null, null};
        int firstCommaIndex = fullName.indexOf(",");
        // With no comma, the text is split on single spaces. "John Doe" gives {John, null, Doe},
        // and "John A Doe Jr" gives {John, A, Doe}, because parts after the third are dropped.
        // Doubled spaces produce empty parts, so "John  Doe" gives {John, "", Doe}.
        if (firstCommaIndex == -1) {
            String[] nameParts = fullName.split(" ");
            if (nameParts.length == 1) {
                names[0] = nameParts[0];
            } else if (nameParts.length == 2) {
                names[0] = nameParts[0];
                names[2] = nameParts[1];
            } else if (nameParts.length >= 3) {
                names[0] = nameParts[0];
                names[1] = nameParts[1];
                names[2] = nameParts[2];
            }
        } else {
            // The last name is the text before the first comma, without trimming. "Doe, John A"
            // gives last "Doe", and the trimmed rest gives first "John" and middle "A".
            String lastName = fullName.substring(0, firstCommaIndex);
            names[2] = lastName;
            // The guard skips a trailing comma. Without it, "Doe," would split an empty remainder
            // into one empty part and set first to "" instead of leaving it null.
            if (firstCommaIndex < (fullName.length() - 1)) {
                String[] nameParts = fullName.substring(firstCommaIndex + 1, fullName.length()).trim().split(" ");
                if (nameParts.length == 1) {
                    names[0] = nameParts[0];
                } else if (nameParts.length >= 2) {
                    names[0] = nameParts[0];
                    names[1] = nameParts[1];
                }
            }
        }

        return names;
    }
}
