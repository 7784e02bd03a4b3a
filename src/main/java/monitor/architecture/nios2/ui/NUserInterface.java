/*
 * Hooks for the Nios II user interface. preInit always succeeds and cleanup does nothing. init
 * stores the main frame and checks the Quartus and Nios II install directories reported by the
 * architecture object. If one of them is missing, init shows a dialog and returns false, which
 * blocks startup.
 */
package monitor.architecture.nios2.ui;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import monitor.architecture.generic.UserInterface;
import monitor.architecture.nios2.Nios2;

public class NUserInterface extends UserInterface
{
    private Nios2 arch;
    private JFrame mainFrame;

    public NUserInterface(Nios2 arch) {
        this.arch = arch;
    }

    @Override
    public boolean preInit() {
        return true;
    }

    @Override
    public boolean init(JFrame mainFrame) {
        this.mainFrame = mainFrame;

        // Check that the Quartus installation path was detected
        if (arch.getQuartusInstallDir() == null) {
            JOptionPane.showMessageDialog(mainFrame,
                "Environment variable QUARTUS_ROOTDIR not found. " +
                "Ensure that Quartus II is installed and has been run at " +
                "least once.");
            // Returning here skips the Nios II check, so one call shows at most one dialog.
            return false;
        }

        // Check that the Nios II installation path was detected
        if (arch.getNiosInstallDir() == null) {
            JOptionPane.showMessageDialog(mainFrame,
                "Environment varilable SOPC_KIT_NIOS2 not found. Ensure that " +
                "Nios II is installed.");
            return false;
        }

        return true;
    }

    @Override
    public void cleanup() {
    }
}
