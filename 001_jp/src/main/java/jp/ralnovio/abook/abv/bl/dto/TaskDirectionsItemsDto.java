/*
 * Single input value for one item of a task's directions. The key array holds only taskKey, while
 * the update array ends with both itemKey and taskKey after inputValue.
 */
package jp.ralnovio.abook.abv.bl.dto;

public class TaskDirectionsItemsDto extends AbstractDto {
    public String taskKey;
    public String itemKey;
    public String inputValue;

    @Override
    public String[] getKeyValues() {
        return new String[]{("" + taskKey)};
    }

    @Override
    public Object[] getInsertValues() {
        return new Object[]{
                taskKey, itemKey, inputValue
        };
    }

    @Override
    public Object[] getUpdateValues() {
        return new Object[]{
                inputValue, itemKey, taskKey
        };
    }
}
