/*
 * Renames a tank code across a list of tank agreements. The apply method scans each agreement's
 * tanks in order and replaces the code on the first tank whose code equals the old one, then
 * returns true. Later matches stay unchanged, and if nothing matches it returns false.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import java.util.List;

import no.melmeren.apps.jtr.oppdrag.model.TankAgreement;

public class ChangeTankCodeMutation extends Mutation implements Mutation.TankAgreementListApplicable {
    public String oldTankCode;
    public String newTankCode;

    public ChangeTankCodeMutation(String oldTankCode, String newTankCode) {
        this.oldTankCode = oldTankCode;
        this.newTankCode = newTankCode;
    }

    @Override
    public boolean applyToTankAgreementList(List<TankAgreement> tankAgreements) {
        for (TankAgreement tankAgreement : tankAgreements)
            for (TankAgreement.Tank tank : tankAgreement.tanks)
                if (tank.code.equals(oldTankCode)) {
                    tank.code = newTankCode;
                    return true;
                }

        return false;
    }
}
